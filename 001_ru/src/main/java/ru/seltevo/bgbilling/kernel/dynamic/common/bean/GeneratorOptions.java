/*
 * Serializable parameter bean that CodeGenerator reads to build the text of a new file. Only
 * fullClassName is required, and the three sets may be left null. For a name containing ':',
 * CodeGenerator ignores every option except rawResourceData.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.io.Serializable;
import java.util.Set;

/**
 * Параметры создания нового класса: полное имя, реализуемые интерфейсы, суперкласс, импорты.
 * derivingInterfaceNames - интерфейсы, методы которых генерируются, но которые не перечисляются в
 * implements (их реализует суперкласс). rawResourceData - готовый текст файла из шаблона.
 */
public class GeneratorOptions
    implements Serializable
{
    private String fullClassName;
    /**
     * Set iteration order becomes the order of the implements clause and of the generated method
     * stubs, so an ordered set such as LinkedHashSet gives repeatable output.
     */
    private Set<String> interfaceNames;
    private Set<String> derivingInterfaceNames;
    /**
     * Each entry is written verbatim as "import <entry>;". Give bare names such as java.util.List,
     * without the keyword or a semicolon.
     */
    private Set<String> defaultImports;
    private String superclassName;
    private String rawResourceData;

    public String getFullClassName()
    {
        return fullClassName;
    }

    public void setFullClassName( String fullClassName )
    {
        this.fullClassName = fullClassName;
    }

    public Set<String> getInterfaceNames()
    {
        return interfaceNames;
    }

    public void setInterfaceNames( Set<String> interfaceNames )
    {
        this.interfaceNames = interfaceNames;
    }

    public Set<String> getDerivingInterfaceNames()
    {
        return derivingInterfaceNames;
    }

    public void setDerivingInterfaceNames( Set<String> derivingInterfaceNames )
    {
        this.derivingInterfaceNames = derivingInterfaceNames;
    }

    public Set<String> getDefaultImports()
    {
        return defaultImports;
    }

    public void setDefaultImports( Set<String> defaultImports )
    {
        this.defaultImports = defaultImports;
    }

    public String getSuperclassName()
    {
        return superclassName;
    }

    public void setSuperclassName( String superclassName )
    {
        this.superclassName = superclassName;
    }

    public String getRawResourceData()
    {
        return rawResourceData;
    }

    public void setRawResourceData( String rawResourceData )
    {
        this.rawResourceData = rawResourceData;
    }
}
