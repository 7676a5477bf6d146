package com.tencent.liteav.txcvodplayer.cache;

import player.bridge.Decoder;

public class CacheFile {
    public String directory;
    public String name;
    public String type;

    public CacheFile(String name, String dir, String type) {
        this.directory = dir;
        this.name = name;
        this.type = type;
    }

    public String getPrimaryPath() {
        if (Decoder.decode("").equals(this.type)) {
            return getFullPath();
        }
        return null;
    }

    public String getSecondaryPath() {
        if (Decoder.decode("").equals(this.type)) {
            return getFullPath();
        }
        return null;
    }

    public String getFullPath() {
        return this.directory + Decoder.decode("") + this.name;
    }

    public String getName() {
        return this.name;
    }

}
