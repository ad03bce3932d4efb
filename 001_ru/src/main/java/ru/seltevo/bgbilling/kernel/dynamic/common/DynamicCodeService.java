/*
 * Declares the remote operations of the dynamic code web service. These cover reading and
 * replacing stored sources, compiling one class or all of them, deleting classes or files,
 * building a skeleton from GeneratorOptions, running a class with string parameters, downloading a
 * jar, and managing custom templates. As a JAX-WS @WebService interface, each method becomes a
 * service operation. The @WebParam names, not the Java parameter names, fix the element names
 * clients send, so renaming one changes the wire contract.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common;

import jakarta.activation.DataHandler;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Веб-сервис динамического кода: исходные коды, компиляция, запуск классов и шаблоны.
 */
@WebService
public interface DynamicCodeService
{
    void updateSource( @WebParam( name = "className" ) String className, @WebParam( name = "source" ) String source )
        throws BGException;

    CompilationResult recompileAll()
        throws BGException;

    String getSource( @WebParam( name = "className" ) String className )
        throws BGException;

    List<DynamicClass> getDynamicClasses()
        throws BGException;

    List<String> getClassNamesByInterface( @WebParam( name = "ifaceName" ) String ifaceName )
        throws BGException;

    List<DynamicClass> getDynamicClassesByInterface( @WebParam( name = "ifaceName" ) String ifaceName )
        throws BGException, BGMessageException;

    CompilationResult compile( @WebParam( name = "className" ) String className )
        throws BGException;

    /**
     * deleteClasses and deleteFiles take any number of names as varargs. Like compile and
     * recompileAll, they answer with a CompilationResult rather than void.
     */
    CompilationResult deleteClasses( @WebParam( name = "classNames" ) String... classNames )
        throws BGException;

    CompilationResult deleteFiles( @WebParam( name = "classNames" ) String... classNames )
        throws BGException;

    String generateCode( @WebParam( name = "options" ) GeneratorOptions options )
        throws BGException;

    boolean isClassExists( @WebParam( name = "className" ) String className )
        throws BGException;

    /**
     * The output of a run comes back as an ordered list of RunMessage entries, each tagged OUT,
     * ERR or INFO, not as a single string.
     */
    List<RunMessage> run( @WebParam( name = "className" ) String className, @WebParam( name = "parameters" ) String[] parameters )
        throws BGException;

    /**
     * Nothing is returned directly: the jar content reaches the client through the OUT-mode
     * Holder, whose value the service fills in. The common flag is the only input.
     */
    void getDynJar( @WebParam( name = "common" ) boolean common,
                    @WebParam( name = "data", mode = WebParam.Mode.OUT ) Holder<DataHandler> data )
        throws BGException;

    void updateTemplate( @WebParam( name = "customTemplate" ) CustomTemplate customTemplate )
        throws BGException;

    CustomTemplate getTemplateById( @WebParam( name = "id" ) int id )
        throws BGException;

    SearchResult<CustomTemplate> getTemplateList( @WebParam( name = "page" ) Page page )
        throws BGException;

    void deleteTepmlate( @WebParam( name = "id" ) int id )
        throws BGException;
}
