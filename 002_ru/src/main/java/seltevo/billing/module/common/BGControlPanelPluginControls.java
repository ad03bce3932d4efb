/*
 * Builds the extension components listed, comma-separated, in the client setting for the host
 * class name, and lays them out in one row. Each class is loaded by name and created with the host
 * panel and the arguments; any failure there is thrown out of the constructor, so one bad entry
 * stops the whole panel. Later the host calls invokeSetData and invokeBeforeAction, which find
 * methods on each control by reflection.
 */
package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.FlowLayout;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.common.Utils;

/**
 * Панель расширений панели className: классы из настройки клиента "plugin.controls.&lt;className&gt;" (через запятую) -
 * компоненты с конструктором (JPanel панель, Object[] аргументы) и необязательными методами setData() и
 * boolean beforeAction(Object[]).
 */
public class BGControlPanelPluginControls
    extends JPanel
{
    private static final Logger logger = LogManager.getLogger();

    private final List<JComponent> controls = new ArrayList<>();

    public BGControlPanelPluginControls( String className, JPanel panel, Object[] args )
        throws Exception
    {
        super( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        // When the setting is absent, "" is passed to Utils.toList.
        for( String name : Utils.toList( ClientSetup.getInstance().get( "plugin.controls." + className, "" ) ) )
        {
            JComponent control = (JComponent)Class.forName( name ).getConstructor( JPanel.class, Object[].class ).newInstance( panel, args );
            controls.add( control );
            add( control );
        }
    }

    /**
     * Расширения перечитывают свои данные.
     */
    public void invokeSetData()
    {
        for( Component control : controls )
        {
            invoke( control, "setData", new Class<?>[0] );
        }
    }

    /**
     * false - одно из расширений запретило действие.
     */
    public boolean invokeBeforeAction( Object[] args )
    {
        for( Component control : controls )
        {
            // Only an explicit Boolean.FALSE vetoes; a missing method, a null result or an
            // exception counts as consent. The first veto stops the loop, so later controls are
            // not asked. Casting args to Object passes the array as one argument instead of
            // spreading it as varargs.
            if( Boolean.FALSE.equals( invoke( control, "beforeAction", new Class<?>[] { Object[].class }, (Object)args ) ) )
            {
                return false;
            }
        }
        return true;
    }

    private static Object invoke( Component control, String name, Class<?>[] types, Object... args )
    {
        try
        {
            // getMethod finds public methods only, inherited ones included.
            Method method = control.getClass().getMethod( name, types );
            return method.invoke( control, args );
        }
        catch( NoSuchMethodException e )
        {
            // A control without the method is skipped silently; other failures are logged.
            return null;
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
            return null;
        }
    }
}
