/*
 * File-chooser filter that shows every directory, and shows files only when the name ends in a dot
 * plus the given extension, ignoring case.
 */
package seltevo.billing.module.common;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Фильтр файлов по расширению (каталоги видны всегда).
 */
public class BGFileFilter
    extends FileFilter
{
    private final String extension;
    private final String description;

    public BGFileFilter( String extension, String description )
    {
        this.extension = extension.toLowerCase();
        this.description = description;
    }

    @Override
    public boolean accept( File file )
    {
        // The dot is prepended, so extension xml accepts Data.XML but not dataxml.
        return file.isDirectory() || file.getName().toLowerCase().endsWith( "." + extension );
    }

    @Override
    public String getDescription()
    {
        return description;
    }
}
