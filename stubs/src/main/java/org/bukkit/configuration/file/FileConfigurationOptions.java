// 替身（stand-in）：配置选项，仅 copyDefaults。
package org.bukkit.configuration.file;

/**
 * Unlike Bukkit, this has no superclass and a public no-argument constructor.
 */
public class FileConfigurationOptions {

    private boolean copyDefaults;

    public boolean copyDefaults() { return copyDefaults; }

    /** 为 true 时，保存时把默认配置中缺少的键一并写出 */
    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
