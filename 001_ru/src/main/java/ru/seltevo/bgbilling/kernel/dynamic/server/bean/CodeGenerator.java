/*
 * Builds the source text of a new dynamic class from GeneratorOptions: package line, imports, a
 * class header with superclass and interfaces, and a stub for each abstract method found on those
 * types. Types are resolved by name through the DynamicClassManager instance. A type that fails to
 * load is only logged and contributes no stubs. For a name containing ':', the raw template text
 * is returned instead.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.common.Utils;

/**
 * Текст нового класса: пакет, импорты, объявление с суперклассом и интерфейсами и заготовки
 * абстрактных методов. Для файла (имя с ":") - текст шаблона.
 */
public class CodeGenerator
{
    private static final Logger logger = LogManager.getLogger();

    private final GeneratorOptions options;

    public CodeGenerator( GeneratorOptions options )
    {
        this.options = options;
    }

    public String generateCode()
        throws BGException
    {
        String name = options.getFullClassName();
        if( Utils.isBlankString( name ) )
        {
            throw new BGMessageException( "Пустое имя класса!" );
        }
        if( !DynamicClass.isJavaSource( name ) )
        {
            // Non-Java files get the template text verbatim, or an empty string when
            // rawResourceData is null.
            return options.getRawResourceData() != null ? options.getRawResourceData() : "";
        }

        StringBuilder result = new StringBuilder();
        int pos = name.lastIndexOf( '.' );
        // A package line is written only when the name has a package: a.b.Foo gives "package a.b;"
        // while Foo (pos -1) gives none. substring(pos + 1) below yields the simple name in both
        // cases.
        if( pos > 0 )
        {
            result.append( "package " ).append( name, 0, pos ).append( ";\n\n" );
        }
        if( options.getDefaultImports() != null )
        {
            for( String imp : options.getDefaultImports() )
            {
                result.append( "import " ).append( imp ).append( ";\n" );
            }
            // A blank line follows the import block even when the set is empty.
            result.append( "\n" );
        }

        result.append( "public class " ).append( name.substring( pos + 1 ) );
        // LinkedHashSet keeps the superclass first, then the implemented interfaces, then the
        // deriving ones, and holds a type listed twice only once.
        Set<Class<?>> abstractSources = new LinkedHashSet<>();
        if( Utils.notBlankString( options.getSuperclassName() ) )
        {
            result.append( "\n    extends " ).append( options.getSuperclassName() );
            // The superclass is scanned for abstract methods too. Since getMethods returns only
            // public methods, abstract methods that are not public get no stub.
            addClass( abstractSources, options.getSuperclassName() );
        }
        List<String> interfaces = new ArrayList<>();
        if( options.getInterfaceNames() != null )
        {
            for( String iface : options.getInterfaceNames() )
            {
                if( Utils.notBlankString( iface ) )
                {
                    interfaces.add( iface );
                    addClass( abstractSources, iface );
                }
            }
        }
        if( interfaces.size() > 0 )
        {
            result.append( "\n    implements " ).append( String.join( ", ", interfaces ) );
        }
        // Deriving interfaces add method stubs but are never written to the implements clause.
        if( options.getDerivingInterfaceNames() != null )
        {
            for( String iface : options.getDerivingInterfaceNames() )
            {
                addClass( abstractSources, iface );
            }
        }
        result.append( "\n{\n" );

        Map<String, Method> methods = new LinkedHashMap<>();
        for( Class<?> type : abstractSources )
        {
            for( Method method : type.getMethods() )
            {
                if( Modifier.isAbstract( method.getModifiers() ) )
                {
                    // The key is the name plus the parameter types, e.g. run[class
                    // java.lang.String]. putIfAbsent keeps the first type's method, so a method
                    // declared abstract in both the superclass and an interface gets a single
                    // stub. Default interface methods are not abstract and are skipped.
                    methods.putIfAbsent( method.getName() + Arrays.toString( method.getParameterTypes() ), method );
                }
            }
        }
        for( Method method : methods.values() )
        {
            appendMethod( result, method );
        }

        result.append( "}\n" );
        return result.toString();
    }

    private static void addClass( Set<Class<?>> classes, String name )
    {
        try
        {
            // If no instance has been set, the NullPointerException is caught as a
            // RuntimeException, and the type is skipped with a warning.
            classes.add( DynamicClassManager.getInstance().loadClass( name ) );
        }
        catch( BGException | RuntimeException e )
        {
            logger.warn( "Generator: class " + name + " not loaded: " + e.getMessage() );
        }
    }

    private static void appendMethod( StringBuilder result, Method method )
    {
        // getCanonicalName gives source-form names such as java.util.List or int[], but generic
        // arguments are not included, so a List<String> return type is written as java.util.List.
        result.append( "    @Override\n    public " ).append( method.getReturnType().getCanonicalName() ).append( ' ' )
            .append( method.getName() ).append( "(" );
        Class<?>[] params = method.getParameterTypes();
        for( int i = 0; i < params.length; i++ )
        {
            // Parameters are named arg0, arg1 and so on: (String, int) gives "( java.lang.String
            // arg0, int arg1 )", while a method with no parameters gives "()".
            result.append( i > 0 ? ", " : " " ).append( params[i].getCanonicalName() ).append( " arg" ).append( i );
        }
        result.append( params.length > 0 ? " )" : ")" );
        Class<?>[] exceptions = method.getExceptionTypes();
        for( int i = 0; i < exceptions.length; i++ )
        {
            result.append( i == 0 ? "\n        throws " : ", " ).append( exceptions[i].getCanonicalName() );
        }
        result.append( "\n    {\n" );
        Class<?> type = method.getReturnType();
        if( type != void.class )
        {
            // Stubs return false for boolean, 0 for other primitives and null for references. The
            // constant 0 compiles for every numeric and char type.
            result.append( "        return " ).append( type == boolean.class ? "false" : type.isPrimitive() ? "0" : "null" ).append( ";\n" );
        }
        result.append( "    }\n\n" );
    }
}
