/*
 * Tests the configuration screen and its services against the test server after one login, shared
 * by every test through the static context. Two tests drive the Swing panel on the event thread.
 * One checks the tab titles taken from the bundle, and that refresh and tab selection load rows
 * inserted just before. The other checks that refresh leaves text typed into a new config in
 * place. The rest call ConfigService and RangeMapService directly and compare the results with
 * database rows read back through TestServer.titles. newMap, column and find are the shared
 * helpers.
 */
package ru.seltevo.bgbilling.client.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.TestServer.titles;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import jakarta.activation.DataHandler;
import jakarta.xml.ws.Holder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.client.ServiceConfigRangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.service.ConfigService;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.TestServer;

/**
 * The configuration screen against the test server: its tabs from the shipped bundle, module
 * configurations and range maps over the services as the client calls them.
 */
public class BGServiceConfigTest
{
    /**
     * Module id used only by moduleConfigs, which deletes its rows at the end and checks that none
     * with this module_id remain.
     */
    static final int MODULE = 7707;

    /**
     * Built once in login with module "kernel" and the bundle name that ClientUtils derives from
     * BGServiceConfig; tabsFromBundle relies on that bundle for its tab titles.
     */
    static ClientContext context;

    @BeforeAll
    static void login()
        throws Exception
    {
        TestServer.url();
        TransferManager.login( "http://127.0.0.1:" + TestServer.HTTP_PORT, "admin", "admin" );
        context = new ClientContext( "kernel", 0, 0, ClientUtils.getRBName( BGServiceConfig.class ) );
    }

    /**
     * The host builds the bundle's tabs; refresh loads the module configurations, the range-map tab
     * loads its maps when selected.
     */
    @Test
    void tabsFromBundle()
        throws Exception
    {
        // Both rows are inserted before the panel is built so the loads below can find them, and
        // they are deleted after the event-thread block, before any assertion runs.
        int mapId = TestServer.insert( "INSERT INTO range_map SET title='Карта вкладки'" );
        int configId = TestServer.insert( "INSERT INTO module_config SET module_id=0, title='Конфиг вкладки', config=''" );
        BGServiceConfig config = new BGServiceConfig();
        List<String> tabs = new ArrayList<>();
        SwingUtilities.invokeAndWait( () -> {
            // Building the panel creates its tabs from the bundle; their titles are copied out in
            // order while still on the event thread.
            config.initPanel( "config", context, "serviceConfig", true );
            JTabbedPane pane = find( config, JTabbedPane.class );
            for( int i = 0; i < pane.getTabCount(); i++ )
            {
                tabs.add( pane.getTitleAt( i ) );
            }
            config.performAction( "refresh" );
            // Index 1 is the second title asserted below, the range-map tab.
            pane.setSelectedIndex( 1 );
        } );
        TestServer.insert( "DELETE FROM range_map WHERE id=" + mapId );
        TestServer.insert( "DELETE FROM module_config WHERE id=" + configId );

        // Order matters: the module configuration tab comes first and the range groups second,
        // matching the selection of index 1 above.
        assertEquals( List.of( "Конфигурация модуля", "Группы диапазонов" ), tabs );
        // getTab is looked up by class here and by class name for the range-map tab below, so both
        // forms are exercised.
        BGServiceConfigModule module = (BGServiceConfigModule)config.getTab( BGServiceConfigModule.class );
        // configTableModel is read directly; any row with the inserted title passes, so other
        // configs with module_id 0 on the server do not break the check.
        assertTrue( module.configTableModel.getRows().stream().anyMatch( data -> data.getTitle().equals( "Конфиг вкладки" ) ) );
        ServiceConfigRangeMap rangeMap = (ServiceConfigRangeMap)config.getTab( ServiceConfigRangeMap.class.getName() );
        // Column 1 of the maps' table holds map titles; column() fails through assertNotNull if
        // the tab has no table.
        assertTrue( column( rangeMap, 1 ).contains( "Карта вкладки" ) );

        // Forms are built when shown: with a display, "new" reaches the range-map editor, which
        // disables the maps' table while it is open.
        if( !GraphicsEnvironment.isHeadless() )
        {
            // the second tab is built in the background and put into its pane on the event thread
            for( long end = System.currentTimeMillis() + 5000; rangeMap.getParent() == null && System.currentTimeMillis() < end; Thread.sleep( 100 ) )
            {
                // An empty invokeAndWait waits for everything already queued on the event thread;
                // the loop repeats it every 100 ms until the tab has a parent or 5 seconds pass.
                SwingUtilities.invokeAndWait( () -> {} );
            }
            JFrame frame = new JFrame();
            SwingUtilities.invokeAndWait( () -> {
                // The panel is added to a frame and packed before "new", all in one event-thread
                // block.
                frame.getContentPane().add( config );
                frame.pack();
                config.performAction( "new" );
            } );
            // what "new" queued on the event thread runs before the check
            JTable table = find( rangeMap, JTable.class );
            // Polls for up to 5 seconds for the table to become disabled, flushing the event queue
            // each time; on timeout the assertFalse below reports the failure.
            for( long end = System.currentTimeMillis() + 5000; table.isEnabled() && System.currentTimeMillis() < end; Thread.sleep( 100 ) )
            {
                SwingUtilities.invokeAndWait( () -> {} );
            }
            assertFalse( table.isEnabled() );
            frame.dispose();
        }
    }

    /**
     * Refresh during an edit leaves the edit open: "new" pressed after it keeps the typed text.
     */
    @Test
    void refreshKeepsUnsavedEdit()
        throws Exception
    {
        // Unlike tabsFromBundle this test has no headless check; the module tab is built by
        // calling build() directly.
        BGServiceConfig config = new BGServiceConfig();
        String[] text = new String[1];
        SwingUtilities.invokeAndWait( () -> {
            config.initPanel( "config", context, "serviceConfig", true );
            BGServiceConfigModule module = (BGServiceConfigModule)config.getTab( BGServiceConfigModule.class );
            module.build();
            // The editor is found once and read again after the second "new"; the sequence new,
            // type, refresh, new must leave its text exactly as typed.
            BGConfigEditorPane editor = find( module, BGConfigEditorPane.class );
            module.performAction( "new" );
            editor.setText( "title=Несохранённый" );
            module.performAction( "refresh" );
            module.performAction( "new" );
            text[0] = editor.getText();
        } );
        assertEquals( "title=Несохранённый", text[0] );
    }

    @Test
    void moduleConfigs()
        throws Exception
    {
        // Calls go through the client port, not through the panel.
        ConfigService service = context.getPort( ConfigService.class );
        // Each config is created by moduleConfigUpdate on data with no id set; the list must then
        // hold exactly two, so the module must have no rows beforehand.
        for( String title : new String[] { "Первая", "Вторая" } )
        {
            ConfigData data = new ConfigData();
            data.setTitle( title );
            data.setConfig( "title=" + title );
            service.moduleConfigUpdate( MODULE, data );
        }
        List<ConfigData> list = service.getModuleConfigList( MODULE );
        assertEquals( 2, list.size() );
        // "Вторая" is picked by title because the list order is not asserted.
        int id = list.stream().filter( data -> data.getTitle().equals( "Вторая" ) ).findFirst().get().getId();
        service.activeModuleConfigSet( MODULE, id );

        ConfigData active = service.moduleConfigGet( id );
        assertTrue( active.isActive() );
        assertEquals( "title=Вторая", active.getConfig() );
        // The stored user name is expected to be "Администратор" for the admin login used in
        // setup.
        assertEquals( "Администратор", active.getUserName() );
        // Exactly one active config for the module: activating "Вторая" leaves "Первая" inactive.
        assertEquals( 1, service.getModuleConfigList( MODULE ).stream().filter( ConfigData::isActive ).count() );

        for( ConfigData data : list )
        {
            service.moduleConfigDelete( MODULE, data.getId() );
        }
        // An empty result from the database confirms that both deletes reached it.
        assertEquals( 0, titles( "SELECT id, title FROM module_config WHERE module_id=" + MODULE ).size() );
    }

    @Test
    void rangeMaps()
        throws Exception
    {
        RangeMapService service = context.getPort( RangeMapService.class );
        // newMap creates the map and reads its id back from the database.
        int mapId = newMap( service, "Тест диапазонов" );

        RangeMapItem item = new RangeMapItem();
        // A single item 7495000-7495999 titled "Москва" is created directly; its id is kept to
        // check that the import updates it rather than adding a new one.
        item.setRangeFrom( "7495000" );
        item.setRangeTo( "7495999" );
        item.setTitle( "Москва" );
        int itemId = service.rangeMapItemUpdate( mapId, item );

        // Prefix "7" turns "495000-495999" into 7495000-7495999, the same range as the item above.
        // The asserts expect that item to keep its id and take the title "Москва центр", and "812"
        // to become a second item, 7812, with a date.
        service.rangeMapImport( mapId, true, "7", "495000-495999;Москва центр\n812;Петербург;01.02.2026" );
        List<RangeMapItem> items = service.rangeMapItemList( mapId, null );
        assertEquals( itemId, items.get( 0 ).getId() );
        assertEquals( "Москва центр", items.get( 0 ).getTitle() );
        // A single-number item prints as just its number, while the export below shows the first
        // item as a range.
        assertEquals( "7812", items.get( 1 ).toString() );

        Holder<DataHandler> data = new Holder<>();
        // Export fills the Holder with a DataHandler whose bytes are read as UTF-8 text.
        service.rangeMapExport( mapId, null, data );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        data.value.writeTo( out );
        // Each item is one line of four ;-separated fields: range, title, date and an empty last
        // field. Every line ends with \n, including the last.
        assertEquals( "7495000-7495999;Москва центр;;\n7812;Петербург;01.02.2026;\n", out.toString( StandardCharsets.UTF_8 ) );

        service.rangeMapItemDelete( mapId, itemId );
        // Deleting the first item leaves only the imported 7812.
        assertEquals( 1, service.rangeMapItemList( mapId, null ).size() );
        service.rangeMapDelete( mapId );
        // Deleting the map also removed its items: no range_map_item rows with its map_id remain.
        assertEquals( 0, titles( "SELECT id, title FROM range_map_item WHERE map_id=" + mapId ).size() );
        List<RangeMap> maps = service.rangeMapList( "id" );
        // The check accepts a null list as well as a list without the deleted map.
        assertTrue( maps == null || maps.stream().noneMatch( map -> map.getId() == mapId ) );
    }

    /**
     * A wrong line rejects the whole import: the map keeps its items.
     */
    @Test
    void importWithWrongLineChangesNothing()
        throws Exception
    {
        RangeMapService service = context.getPort( RangeMapService.class );
        int mapId = newMap( service, "Тест импорта" );
        // Seeds one item, "Москва", with an empty prefix.
        service.rangeMapImport( mapId, false, "", "7495;Москва" );

        BGException e = assertThrows( BGException.class, () -> service.rangeMapImport( mapId, false, "", "7812;Петербург\n7999-7001;Ошибка" ) );
        assertTrue( e.getMessage().startsWith( "Строка 2. Неверный диапазон 7999-7001" ), e.getMessage() );
        // Only the seeded item remains after the failed import.
        assertEquals( List.of( "Москва" ), titles( "SELECT id, title FROM range_map_item WHERE map_id=" + mapId ) );
        service.rangeMapDelete( mapId );
    }

    /**
     * Id -1 is passed for a new map; rangeMapUpdate returns nothing used here, so the id is read
     * back by title.
     */
    static int newMap( RangeMapService service, String title )
        throws Exception
    {
        RangeMap map = new RangeMap();
        map.setId( -1 );
        map.setTitle( title );
        service.rangeMapUpdate( map );
        // titles returns the query's second column, so title is selected first and MAX(id) second;
        // MAX picks the newest map when several share the title.
        return Integer.parseInt( titles( "SELECT title, MAX(id) FROM range_map WHERE title='" + title + "'" ).get( 0 ) );
    }

    static List<Object> column( Container tab, int column )
    {
        // Reads one column of the first table in the tab, every row in order, into a list.
        JTable table = find( tab, JTable.class );
        assertNotNull( table );
        List<Object> result = new ArrayList<>();
        for( int i = 0; i < table.getRowCount(); i++ )
        {
            result.add( table.getValueAt( i, column ) );
        }
        return result;
    }

    /**
     * Depth-first over the children in order; returns the first component of the type, checking a
     * child before its own subtree, or null when none matches.
     */
    static <T> T find( Container container, Class<T> type )
    {
        for( Component component : container.getComponents() )
        {
            if( type.isInstance( component ) )
            {
                return type.cast( component );
            }
            // A non-matching child that is a container is searched in turn before the loop moves
            // to its next sibling.
            if( component instanceof Container )
            {
                T result = find( (Container)component, type );
                if( result != null )
                {
                    return result;
                }
            }
        }
        return null;
    }
}
