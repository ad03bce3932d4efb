/*
 * Holder for a read-only DataSource over a byte array and its content type.
 */
package seltevo.billing.module.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jakarta.activation.DataSource;

/**
 * Данные, полученные с сервера.
 */
public class TransferData
{
    /**
     * The body of one server reply, kept in memory.
     */
    public static class HTTPDataSource
        implements DataSource
    {
        private final byte[] data;
        private final String contentType;

        public HTTPDataSource( byte[] data, String contentType )
        {
            this.data = data;
            this.contentType = contentType;
        }

        @Override
        public InputStream getInputStream()
        {
            // A new stream from the first byte on every call, so the data can be read more than
            // once; the array is kept as passed, not copied.
            return new ByteArrayInputStream( data );
        }

        @Override
        public OutputStream getOutputStream()
        {
            // Writing is refused; the source is read-only.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getContentType()
        {
            return contentType;
        }

        @Override
        public String getName()
        {
            // Fixed name for every instance.
            return "data";
        }
    }
}
