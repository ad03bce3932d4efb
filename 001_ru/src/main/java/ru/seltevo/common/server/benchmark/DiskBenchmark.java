/*
 * Measures disk throughput by writing size blocks of 1 MiB of random bytes to a temporary file and
 * forcing them to disk. It then reads the file back and prints megabytes per second for each
 * phase. The file is deleted in finally whether the run succeeds or fails, and I/O errors are
 * printed to out rather than thrown.
 */
package ru.seltevo.common.server.benchmark;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Random;

import ru.seltevo.common.Utils;

/**
 * Замер скорости диска: запись файла блоками по 1 Мб с синхронизацией и его чтение.
 * Аргументы: [каталог (по умолчанию текущий)] [размер в Мб (по умолчанию 100)].
 */
public class DiskBenchmark
{
    private static final int BLOCK = 1024 * 1024;

    public static void execute( String[] args, PrintStream out )
    {
        String dir = args.length > 0 && Utils.notBlankString( args[0] ) ? args[0] : ".";
        int size = args.length > 1 ? Utils.parseInt( args[1], 100 ) : 100;

        File file = null;
        try
        {
            file = File.createTempFile( "diskBenchmark", ".tmp", new File( dir ) );

            byte[] block = new byte[BLOCK];
            new Random().nextBytes( block );

            long time = System.nanoTime();
            try( FileOutputStream os = new FileOutputStream( file ) )
            {
                for( int i = 0; i < size; i++ )
                {
                    os.write( block );
                }
                // sync forces the data onto the device before the timer is read, so the write
                // figure includes the flush and not only copying into OS buffers.
                os.getFD().sync();
            }
            out.println( "Запись " + size + " Мб в " + file.getParent() + ": " + speed( size, time ) + " Мб/с" );

            time = System.nanoTime();
            try( FileInputStream is = new FileInputStream( file ) )
            {
                // Reads into the same buffer until end of file; the data itself is discarded.
                while( is.read( block ) > 0 )
                {
                }
            }
            out.println( "Чтение " + size + " Мб: " + speed( size, time ) + " Мб/с" );
        }
        catch( IOException e )
        {
            out.println( "Ошибка: " + e.getMessage() );
        }
        finally
        {
            if( file != null )
            {
                // Runs even after an IOException, so no temporary file is left behind once it was
                // created.
                file.delete();
            }
        }
    }

    private static long speed( int size, long startNanos )
    {
        // size megabytes times 1e9 over the elapsed nanoseconds gives MB/s; for example, 100 MB in
        // 2e9 ns gives 50. The elapsed time is floored at 1 ns so a very fast run does not divide
        // by zero.
        return Math.round( size * 1e9 / Math.max( System.nanoTime() - startNanos, 1 ) );
    }
}
