package tv.velbedex.ums;

/**
 * Hears one module of the UMS's moduleInfo messages.
 */
public interface ModuleInfoListener<T> {
    void onModuleInfo(T module);

    /**
     * The UMS sent the module as null.
     */
    void onModuleDisabled();
}
