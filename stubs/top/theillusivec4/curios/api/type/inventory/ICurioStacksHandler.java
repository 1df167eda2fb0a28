// Stand-in for the Curios API's ICurioStacksHandler: the slots of one identifier.
package top.theillusivec4.curios.api.type.inventory;

public class ICurioStacksHandler {
    private final IDynamicStackHandler stacks = new IDynamicStackHandler();

    public IDynamicStackHandler getStacks() {
        return stacks;
    }
}
