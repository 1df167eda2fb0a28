// Stand-in for the Curios API's ICuriosItemHandler: an entity's curio slots by identifier, such as "ring".
package top.theillusivec4.curios.api.type.capability;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(curios);
    }

    public void setEquippedCurio(String identifier, int index, ItemStack stack) {
        curios.computeIfAbsent(identifier, ignored -> new ICurioStacksHandler()).getStacks().setStackInSlot(index, stack);
    }
}
