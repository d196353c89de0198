package amadeus.common;

import java.util.List;

public interface ServerSettingManager extends BusinessService {
    
    /**
     * SERVER_STATUS and VERSION are key names to pass to setServerSetting and getServerSetting.
     */
    public final static String SERVER_STATUS = "SERVER_STATUS";
    
    public final static String VERSION = "VERSION";
    
    /**
     * Sets server setting key / value pair. Returns false if key is not available.
     * Returns true if setting was successfully set.
     */
    public boolean setServerSetting(String key, String value);
    
    /**
     * Returns null if setting for the given key is not available.
     */
    public ServerSetting getServerSetting(String key);
    
    public List<ServerSetting> getServerSettings(String[] keys);
    
    public boolean removeServerSetting(String key);
}
