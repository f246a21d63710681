/*
 * Stand-in for WebRTC's VideoTrack, written for this project: a "video" track over a VideoSource
 * (which may be null when there is no camera) that keeps the renderers added to it.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;
    final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id, "video");
        this.source = source;
    }

    public void addRenderer(VideoRenderer renderer) {
        if (renderer != null && !renderers.contains(renderer)) {
            renderers.add(renderer);
        }
    }

    @Override
    public void dispose() {
        renderers.clear();
        super.dispose();
    }
}
