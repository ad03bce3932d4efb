/*
 * Runs one web operation on an action class. It reads the operation name from the request,
 * defaulting to execute, and creates a new action instance. It then builds an ActionContext over a
 * new ConnectionSet, injects the request, connection, ids and settings into the action, and
 * invokes the matching method through ActionInfo. Reflection, naming and JAXB failures are wrapped
 * in BGException with a readable message. A BGMessageException thrown by the operation itself
 * reaches the caller unchanged. The custom ThreadContext and the log4j map are set for the call
 * and then restored or cleared.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.JAXBException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.AbstractManagedBeanInfoManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

public class ActionHandler
    extends  AbstractManagedBeanInfoManager<ActionInfo, AbstractAction>
{
    private static final Logger logger = LogManager.getLogger();

    @Override
    protected ActionInfo newManagedBeanInfo(Class<? extends  AbstractAction> clazz)
    {
        return new ActionInfo(clazz);
    }

    public void handle(Class<? extends AbstractAction> clazz, Setup setup, Object webMode, Element rootNode,
                       HttpServletRequest request, HttpServletResponse response,
                       ServletContext servletContext, int contractId, int userId)
        throws Exception
    {
        String operation = request.getParameter("operation");
        // A missing or blank parameter selects execute. The chosen name is also stored as a
        // request attribute.
        if( Utils.isBlankString(operation))
        {
            operation = "execute";
        }
        request.setAttribute("operation", operation);
        try
        {
            handleImpl(clazz, operation, setup, webMode, rootNode, request, response, servletContext, contractId, userId);
        }
        catch (InstantiationException e)
        {
            // Only the class and operation are logged here; the original exception travels as the
            // cause of the BGException.
            logger.error("Exception in " + clazz.getName() + ":" + operation);
            throw new BGException("Ошибка инициализации действия", e);
        }
        catch (NoSuchMethodException e)
        {
            logger.error("Exception in " + clazz.getName() + ":" + operation);
            // getConstructor in handleImpl also throws NoSuchMethodException, so an action class
            // without a public no-arg constructor is reported with this "operation not found"
            // message too.
            throw new BGException("Операция " + operation + " не найдена", e);
        }
        catch (InvocationTargetException e)
        {
            // Reflection wraps what the operation throws. User-facing messages are unwrapped and
            // rethrown as they are, while any other cause is wrapped with a generic message.
            if(e.getCause() instanceof BGMessageException)
            {
                throw (BGMessageException)e.getCause();
            }
            logger.error("Exception in " + clazz.getName() + ":" + operation);
            throw new BGException("Произошла ошибка", e.getCause());
        }
        catch (NamingException e)
        {
            logger.error("Exception in " + clazz.getName() + ":" + operation);
            throw new BGException("Произошла ошибка", e);
        }
        catch (JAXBException e)
        {
            logger.error("Exception in " + clazz.getName() + ":" + operation);
            throw new BGException("Произошла ошибка", e);
        }
    }

    private void handleImpl(Class<? extends AbstractAction> clazz, String operation, Setup setup, Object webMode,
                            Element rootNode, HttpServletRequest request,
                            HttpServletResponse response, ServletContext servletContext,
                            int contractId, int userId)
        throws Exception
    {
        final ActionRequest req = new ActionRequest(request);
        // A missing mid parameter gives module id -1.
        final int moduleId = req.getInt("mid", -1);

        // Saved so that the outer context is restored in the finally block, even if handling
        // fails.
        ThreadContext parentContext = ThreadContext.get();

        // Created before the try, so a failure here leaves no context to destroy.
        AbstractAction action = clazz.getConstructor().newInstance();
        ActionContext context = null;
        try
        {
            final ActionInfo instance = getManagedBeanInfo(clazz);
            final Method method = instance.getMethod(operation);

            context = new ActionContext(setup,
                                        ConnectionSet.newInstance(setup, false),
                                        moduleId,
                                        userId,
                                        request,
                                        response,
                                        servletContext, webMode, rootNode, instance);

            // init runs before the connection and module settings are read from the context.
            context.init();
            action.context = context;
            action.req = req;
            action.con = context.getConnection();
            action.userId = userId;
            action.moduleId = moduleId;
            action.contractId = contractId;
            action.setup = setup;
            action.moduleSetup = context.getModuleSetup();

            org.apache.logging.log4j.ThreadContext.put("userId", String.valueOf(userId));
            org.apache.logging.log4j.ThreadContext.put("moduleId", String.valueOf(moduleId));
            org.apache.logging.log4j.ThreadContext.put("contractId", String.valueOf(contractId));

            // Set before postConstruct, so code run by the action can reach this context through
            // ThreadContext.get().
            ThreadContext.set(context);
            instance.postConstruct(context, moduleId, action);
            try
            {

                instance.invoke(rootNode, action, method);
                // Commit happens only if invoke returns normally; on an exception it is skipped
                // and the context is still destroyed below.
                context.commit();
            }
            finally
            {
                // preDestroy runs whether or not the operation threw. The log4j map is then
                // cleared completely, including keys the action put there.
                instance.preDestroy(action);

                org.apache.logging.log4j.ThreadContext.clearMap();
            }
        }
        finally
        {
            // context is still null if the ActionInfo lookup, the method lookup or the
            // ActionContext constructor failed.
            if( context != null )
            {
                context.destroy();
            }
            ThreadContext.set(parentContext);
        }
    }
}
