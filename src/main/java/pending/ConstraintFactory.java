/*
 * Appends one key-value media constraint to a caller-owned list; a repeated key is added again,
 * not replaced.
 */
package pending;

import java.util.List;

import org.webrtc.MediaConstraints;

/**
 * 向列表添加 WebRTC 约束键值对
 */
public final class ConstraintFactory {

    public static void addConstraint(String key, String value, List<MediaConstraints.KeyValuePair> list) {
        list.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
