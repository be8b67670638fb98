// Stand-in for Minecraft's CommandRegistryAccess (class_7157): plain, not a rebuild; a type only, the mod reads nothing from it.
package net.minecraft;

public final class class_7157 {
}
