// Stand-in for the host engine's ChannelController, written from the plug-in's callers.
package com.mirth.connect.server.controllers;

import com.mirth.connect.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public class ChannelController {
    private final Map<String, Channel> channels = new ConcurrentSkipListMap<>();

    /** Puts a channel into the stand-in, replacing one with the same id. */
    public void putChannel(Channel channel) {
        channels.put(channel.getId(), channel);
    }

    public void clearChannels() {
        channels.clear();
    }

    /** Returns the channels with the given ids, or every channel when ids is null. */
    public List<Channel> getChannels(Set<String> ids) {
        List<Channel> result = new ArrayList<>();
        for (Channel channel : channels.values()) {
            if (ids == null || ids.contains(channel.getId())) {
                result.add(channel);
            }
        }
        return result;
    }
}
