package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Динамический класс или файл каталога скриптов. Java-класс называется полным именем
 * ("a.b.C"), другой файл - пакетом и именем файла через двоеточие ("a.b:file.xml").
 */
public class DynamicClass
    implements Serializable
{
    private String className;
    /** 0 - java-класс, 1 - другой файл */
    private int type;
    private List<String> annotations = new ArrayList<>();

    public DynamicClass()
    {
    }

    public DynamicClass( String className, int type )
    {
        this.className = className;
        this.type = type;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName( String className )
    {
        this.className = className;
    }

    public int getType()
    {
        return type;
    }

    public void setType( int type )
    {
        this.type = type;
    }

    public List<String> getAnnotations()
    {
        return annotations;
    }

    /**
     * Аннотации загруженного класса.
     */
    public void setAnnotations( Class<?> clazz )
    {
        annotations = new ArrayList<>();
        for( Annotation annotation : clazz.getAnnotations() )
        {
            annotations.add( annotation.toString() );
        }
    }

    /**
     * Имя обозначает исходный код java-класса, а не другой файл.
     */
    public static boolean isJavaSource( String name )
    {
        return name.indexOf( ':' ) < 0;
    }

    /**
     * Короткое имя: имя класса без пакета или имя файла.
     */
    public static String getResourceFileSimpleName( String name )
    {
        int pos = isJavaSource( name ) ? name.lastIndexOf( '.' ) : name.lastIndexOf( ':' );
        return name.substring( pos + 1 );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof DynamicClass && Objects.equals( className, ((DynamicClass)obj).className );
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( className );
    }

    @Override
    public String toString()
    {
        return className;
    }
}
