// Stand-in for FML's ModContainer: the loaded mod, by id.
package net.neoforged.fml;

public record ModContainer(String modId) {
}
