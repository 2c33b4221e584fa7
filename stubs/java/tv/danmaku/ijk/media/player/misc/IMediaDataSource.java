/*
 * Stand-in for ijkplayer's data-source interface (ijkplayer is not served by any registry): the
 * player pulls the media bytes through it.
 */
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {
    /** Reads up to size bytes at position into buffer[offset..]; -1 at the end, 0 when none is ready yet. */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    /** The total size in bytes, or -1 when it is not known. */
    long getSize() throws IOException;

    void close() throws IOException;
}
