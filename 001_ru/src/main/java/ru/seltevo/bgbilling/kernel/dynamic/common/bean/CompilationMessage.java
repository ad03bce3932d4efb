/*
 * Serializable holder for one compiler diagnostic: the text, the class name it refers to, and its
 * line and column. CompilerWrapper creates one per diagnostic, and source is null when the
 * diagnostic has no source file.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.io.Serializable;

/**
 * Сообщение компилятора: текст, класс, строка и столбец.
 */
public class CompilationMessage
    implements Serializable
{
    private String message;
    private String source;
    /**
     * Line and column are copied unchanged from javax.tools.Diagnostic, which reports NOPOS (-1)
     * when it has no position.
     */
    private long line;
    private long column;

    public CompilationMessage()
    {
    }

    public CompilationMessage( String message, String source, long line, long column )
    {
        this.message = message;
        this.source = source;
        this.line = line;
        this.column = column;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage( String message )
    {
        this.message = message;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource( String source )
    {
        this.source = source;
    }

    public long getLine()
    {
        return line;
    }

    public void setLine( long line )
    {
        this.line = line;
    }

    public long getColumn()
    {
        return column;
    }

    public void setColumn( long column )
    {
        this.column = column;
    }
}
