/*
 * Pairs a fixed setting key with a value that can be replaced. Nothing here writes a changed value
 * back to the table.
 */
package amadeus.common.impl;

import amadeus.common.ServerSetting;

/**
 * A key and its value from the master's ServerSettings table.
 */
public class ServerSettingImpl implements ServerSetting {

    private static final long serialVersionUID = 1L;

    /**
     * Final: the key identifies the setting and cannot change after construction.
     */
    private final String key;

    private String value;

    public ServerSettingImpl(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }
}
