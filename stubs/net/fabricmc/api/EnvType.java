// Stand-in for the Fabric loader's EnvType: plain, not a rebuild.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
