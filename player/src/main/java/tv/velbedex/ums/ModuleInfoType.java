/*
 * Names each module of the UMS's moduleInfo message and pairs it with the InboundUmsMessage class
 * that reads that module's JSON object. Each constant is an anonymous subclass whose parse only
 * hands the object to that class's constructor. UmsClient's subscriptions use name to find the
 * module in a message's modules object and parse to turn it into the type their listener takes.
 * The constructor is private, so the eight constants here are the only instances, and T ties each
 * wire name to one module class when the code compiles.
 */
package tv.velbedex.ums;

import org.json.JSONObject;

/**
 * A module of the UMS's moduleInfo message: its name on the wire, and how its object is read.
 */
public abstract class ModuleInfoType<T> {
    /**
     * The anonymous body fixes T: parse returns the concrete module, so a listener subscribed with
     * this constant receives a CdnConfigModule without a cast; the other constants follow the same
     * pattern.
     */
    public static final ModuleInfoType<InboundUmsMessage.CdnConfigModule> cdnConfig =
            new ModuleInfoType<InboundUmsMessage.CdnConfigModule>("cdnConfig") {
                @Override
                public InboundUmsMessage.CdnConfigModule parse(JSONObject json) {
                    return new InboundUmsMessage.CdnConfigModule(json);
                }
            };
    public static final ModuleInfoType<InboundUmsMessage.StreamModule> stream =
            new ModuleInfoType<InboundUmsMessage.StreamModule>("stream") {
                @Override
                public InboundUmsMessage.StreamModule parse(JSONObject json) {
                    return new InboundUmsMessage.StreamModule(json);
                }
            };
    public static final ModuleInfoType<InboundUmsMessage.MetaModule> meta =
            new ModuleInfoType<InboundUmsMessage.MetaModule>("meta") {
                @Override
                public InboundUmsMessage.MetaModule parse(JSONObject json) {
                    return new InboundUmsMessage.MetaModule(json);
                }
            };
    public static final ModuleInfoType<InboundUmsMessage.BroadcastStartTimeModule> broadcastStartTime =
            new ModuleInfoType<InboundUmsMessage.BroadcastStartTimeModule>("broadcastStartTime") {
                @Override
                public InboundUmsMessage.BroadcastStartTimeModule parse(JSONObject json) {
                    return new InboundUmsMessage.BroadcastStartTimeModule(json);
                }
            };
    public static final ModuleInfoType<InboundUmsMessage.ChatModule> chat =
            new ModuleInfoType<InboundUmsMessage.ChatModule>("chat") {
                @Override
                public InboundUmsMessage.ChatModule parse(JSONObject json) {
                    return new InboundUmsMessage.ChatModule(json);
                }
            };
    public static final ModuleInfoType<InboundUmsMessage.ViewersModule> viewers =
            new ModuleInfoType<InboundUmsMessage.ViewersModule>("viewers") {
                @Override
                public InboundUmsMessage.ViewersModule parse(JSONObject json) {
                    return new InboundUmsMessage.ViewersModule(json);
                }
            };
    public static final ModuleInfoType<InboundUmsMessage.AllViewersModule> allViewers =
            new ModuleInfoType<InboundUmsMessage.AllViewersModule>("allViewers") {
                @Override
                public InboundUmsMessage.AllViewersModule parse(JSONObject json) {
                    return new InboundUmsMessage.AllViewersModule(json);
                }
            };
    public static final ModuleInfoType<InboundUmsMessage.LogoModule> logo =
            new ModuleInfoType<InboundUmsMessage.LogoModule>("logo") {
                @Override
                public InboundUmsMessage.LogoModule parse(JSONObject json) {
                    return new InboundUmsMessage.LogoModule(json);
                }
            };

    /**
     * Key of the module inside the modules object; UmsClient tests it with has and isNull, so it
     * must match the UMS's spelling exactly or the module is never delivered.
     */
    public final String name;

    /**
     * Private, so only the constants above, which subclass inside this class, can create a type.
     */
    private ModuleInfoType(String name) {
        this.name = name;
    }

    /**
     * Throws org.json.JSONException when a field the module needs is missing.
     */
    public abstract T parse(JSONObject json);

    /**
     * Returns the wire name, so a type printed in a log reads as the key the UMS uses.
     */
    @Override
    public String toString() {
        return name;
    }
}
