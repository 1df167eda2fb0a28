// Stand-in for Minecraft's ChatFormatting: the colours and styles the mod names; nothing renders them here.
package net.minecraft;

public enum ChatFormatting {
    DARK_RED, DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, GOLD, BOLD
}
