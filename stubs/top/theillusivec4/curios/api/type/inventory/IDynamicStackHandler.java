// Stand-in for the Curios API's IDynamicStackHandler: stacks by slot index, growing as slots are filled.
package top.theillusivec4.curios.api.type.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class IDynamicStackHandler {
    private final List<ItemStack> stacks = new ArrayList<>();

    public int getSlots() {
        return stacks.size();
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        while (stacks.size() <= slot) {
            stacks.add(ItemStack.EMPTY);
        }
        stacks.set(slot, stack);
    }
}
