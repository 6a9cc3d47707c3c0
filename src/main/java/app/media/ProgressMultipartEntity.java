/*
 * Streams a multipart body through a counting wrapper so a listener learns the running byte total
 * as the entity is written. writeTo wraps the target stream, and each write forwards to the real
 * stream, then adds to the count and reports it.
 */
package app.media;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 写出时统计已写字节数的 MultipartEntity
 */
public final class ProgressMultipartEntity extends MultipartEntity {

    public final ProgressListener listener;

    public ProgressMultipartEntity(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public final void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    /**
     * 带字节计数的输出流，每次写入后上报累计字节数
     */
    public static final class CountingOutputStream extends FilterOutputStream {

        /**
         * Must be non-null: null throws NullPointerException on write.
         */
        public final ProgressListener listener;
        /**
         * Running total for this wrapper only; each writeTo call builds a fresh wrapper, so
         * writing the entity again starts from zero.
         */
        public long bytesWritten;

        public CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        @Override
        public final void write(byte[] buffer, int offset, int count) throws IOException {
            // The count grows only after the underlying write returns, so a failed write is not
            // reported; writing 4096 then 1024 bytes reports 4096, then 5120.
            out.write(buffer, offset, count);
            bytesWritten += count;
            listener.reportProgress(bytesWritten);
        }

        @Override
        public final void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;
            listener.reportProgress(bytesWritten);
        }
    }

    /**
     * 进度监听接口，实际实现为 ProgressReporter
     */
    public interface ProgressListener {
        void reportProgress(long bytes);
    }
}
