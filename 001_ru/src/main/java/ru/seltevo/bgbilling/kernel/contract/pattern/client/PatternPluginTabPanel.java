/*
 * Shows per-plugin pattern settings. At construction it asks the server for the plugin list, and
 * for each plugin whose client package has an item factory class, it builds a tabbed panel of that
 * factory's items and adds it as a card named after the plugin title. A list on the left chooses
 * which card the right side shows, falling back to a placeholder. Pattern load, reset and save are
 * forwarded to every item; the items share one cache map and a back reference to this panel, and
 * saving collects their output into one plugins XML element.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.bean.Writable;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class PatternPluginTabPanel extends PatternBaseTabPanel
{
    /**
     * Looked up by reflection as pkg.client.PatternPluginTabPanelItemFactory for each plugin and
     * created through its public no-argument constructor; it receives the plugin's uid and title
     * and returns the items to show as tabs.
     */
    public interface PatternPluginTabPanelItemFactory
    {
        Collection<PatternPluginTabPanelItem> getPatternPluginTabPanelItems( int pid, String title );
    }

    public interface PatternPluginTabPanelItemParams
    {
        void serializeParams(Element params);

        void setParams(Element params);

        void initParams(int patternId);
    }

    /**
     * Base for one tab of a plugin. loadModules calls the final init(cache, panel) once; after
     * that, the outer panel calls setData when a pattern loads, reset on reset and serialise on
     * save, and getTitle names the tab.
     */
    public static abstract class PatternPluginTabPanelItem extends JPanel
    {
        protected int pid;
        protected Map<String, Element> cache;
        protected PatternPluginTabPanel patternPluginTabPanel;

        public PatternPluginTabPanelItem( LayoutManager layout )
        {
            super( layout );
        }

        /**
         * Stores the shared cache and the owning panel before calling the subclass init, so that
         * init can already use both; returns this so loadModules can register the item in one
         * expression.
         */
        protected final PatternPluginTabPanelItem init( Map<String, Element> cache, PatternPluginTabPanel patternPluginTabPanel )
        {
            this.cache = cache;
            this.patternPluginTabPanel = patternPluginTabPanel;
            init();
            return this;
        }

        protected abstract void init();

        /**
         * Sends requests through the owning panel, so init must have run first.
         */
        protected Document getDocument( Request request )
        {
            return patternPluginTabPanel.getDocument(request);
        }

        protected void initBGPanel( BGPanel panel, String module, int mid )
        {
            panel.init( module, mid );
        }

        protected boolean checkStatus( Document doc )
        {
            return ClientUtils.checkStatus( doc );
        }

        public int getPid()
        {
            return pid;
        }

        protected abstract boolean isItemEnabled();

        protected abstract void setData(Element patternData);

        protected abstract void reset();

        protected abstract void serialise(Element plugins) throws BGException;

        public abstract String getTitle();
    }

    /**
     * Card name of the placeholder shown when the selected plugin has no panel.
     */
    private static String NOT_PANEL = "not";

    /**
     * Every item from every plugin factory, in load order; this is where all forwarded load, reset
     * and save calls go.
     */
    private Collection<PatternPluginTabPanelItem> pluginTabPanelItems = new ArrayList<PatternPluginTabPanelItem>();

    /**
     * Holds one card for each plugin that has items, keyed by plugin title, plus the placeholder
     * card.
     */
    private JPanel tabbed       = new JPanel();
    private CardLayout tabbedLayout = new CardLayout();

    private BGUList<IdTitle> pluginList = new BGUList<IdTitle>();

    /**
     * Plugins in server order as uid and title; loaded at construction but copied into the visible
     * list only by rebuildList, which runs on setPatternData.
     */
    private List<IdTitle> allModulesMap;

    public PatternPluginTabPanel( Document moduleDoc )
    {
        allModulesMap = new ArrayList<IdTitle>();

        try
        {
            jbInit();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * The placeholder card is added before loadModules, so it is the first card and the one
     * CardLayout shows until a plugin is selected.
     */
    private void jbInit()
    {
        tabbed.setLayout( tabbedLayout );

        JPanel notAvailablePanel = new JPanel();
        notAvailablePanel.setLayout( new GridBagLayout() );
        notAvailablePanel.add( new JLabel( "Свойства недоступны" ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        tabbed.add( notAvailablePanel, NOT_PANEL );

        loadModules();

        JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, getPluginPanel(), tabbed );

        split.setDividerSize( 5 );
        split.setDividerLocation( 250 );

        this.setLayout( new GridBagLayout() );
        this.add( split, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    public JPanel getPluginPanel()
    {
        JPanel pluginPanel = new JPanel();
        pluginPanel.setLayout( new GridBagLayout() );
        pluginPanel.add( new JScrollPane( pluginList ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        // Every selection change switches the right-hand card.
        pluginList.addListSelectionListener( e -> showConfigPanel() );

        return pluginPanel;
    }

    private void rebuildList()
    {
        DefaultListModel<IdTitle> model = (DefaultListModel<IdTitle>)pluginList.getModel();
        // Refills from scratch each time, so repeated pattern loads do not duplicate entries.
        model.removeAllElements();

        for( IdTitle module : allModulesMap )
        {
            model.addElement( module );
        }
    }

    /**
     * Asks the service module's Plugins action for the plugin list and builds the cards; each call
     * creates one cache map, shared by all the items it creates.
     */
    public void loadModules()
    {
        Map<String, Element> cache = new HashMap<String, Element>();
        allModulesMap.clear();

        Request req = new Request();
        req.setModule( "service" );
        req.setAction( "Plugins" );
        Document doc = getDocument( req );

        Element data = XMLUtils.selectElement( doc, "//plugins");

        // Each child of plugins is read as an element with uid, title and id attributes; id is the
        // Java package in which the factory is looked up.
        NodeList nodeList = data.getChildNodes();
        for( int i = 0; i < nodeList.getLength(); i++ )
        {
            Node node = nodeList.item(i);
            Element el = (Element)node;

            // -1 is passed as the default for a uid that is missing or not a number.
            int pid = Utils.parseInt( el.getAttribute( "uid" ), -1 );
            String title = el.getAttribute( "title" );
            String pkg = el.getAttribute( "id" );

            IdTitle plugin = new IdTitle( pid, title );
            allModulesMap.add( plugin );

            // One tabbed pane per plugin; through the added flag it becomes a card only when the
            // factory yields at least one item, so plugins without items show the placeholder.
            final JTabbedPane panel = new JTabbedPane();
            panel.setVisible( false );

            boolean added = false;
            try
            {
                // фабрика вкладок ищется в клиентском пакете плагина
                Class<?> clazz = Class.forName( pkg + ".client.PatternPluginTabPanelItemFactory" );
                // isAssignableFrom guards the cast against a class of that name that does not
                // implement the factory interface.
                if( clazz != null  && PatternPluginTabPanelItemFactory.class.isAssignableFrom( clazz ) )
                {
                    PatternPluginTabPanelItemFactory factory = (PatternPluginTabPanelItemFactory)clazz.getConstructor().newInstance();
                    for( PatternPluginTabPanelItem item : factory.getPatternPluginTabPanelItems( pid, title ) )
                    {
                        pluginTabPanelItems.add( item.init( cache, this ) );
                        panel.add( item, item.getTitle() );

                        if( !added )
                        {
                            tabbed.add( panel, title );
                            added = true;
                        }
                    }
                }
            }
            catch( ClassNotFoundException e )
            {
            }
            catch( Exception e )
            {
                // Other failures, such as a missing no-argument constructor, are printed, and the
                // plugin keeps whatever tabs were added before the failure.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setData( Document doc )
    {
    }

    @Override
    public void setPatternData( Element patternData )
    {
        // Passes the whole pattern element to every item, then refreshes the plugin list.
        for (PatternPluginTabPanelItem i : pluginTabPanelItems)
        {
            i.setData(patternData);
        }

        rebuildList();
    }

    @Override
    public void resetData()
    {
        for (PatternPluginTabPanelItem i : pluginTabPanelItems)
        {
            i.reset();
        }
    }

    @Override
    public boolean setRequestData( Request request ) throws BGException
    {
        // A fresh document per call; the plugins element is never appended to it, and only that
        // element's subtree is written out.
        Document doc = XMLUtils.newDocument();

        final Element plugins = doc.createElement("plugins");

        for (PatternPluginTabPanelItem i : pluginTabPanelItems)
        {
            i.serialise(plugins);
        }

        // The items serialise now, but the XML text, UTF-8 and indented, is produced only when the
        // request writes this attribute to its Writer; transformer errors surface there as an
        // IOException.
        request.setAttribute("plugins", new Writable(Writer.class)
        {
            public void write(Object w) throws IOException
            {
                try
                {
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer serializer = tf.newTransformer();
                    serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                    serializer.transform(new DOMSource(plugins), new StreamResult((Writer) w));
                }
                catch(Exception e)
                {
                    throw new IOException(e);
                }
            }
        });

        return true;
    }

    private void showConfigPanel()
    {
        // The placeholder is shown first because CardLayout.show ignores an unknown name; without
        // it, a plugin without a card or a cleared selection would leave the previous plugin's
        // card visible.
        tabbedLayout.show( tabbed, NOT_PANEL );

        IdTitle item = pluginList.getSelectedValue();

        if( item != null )
        {
            tabbedLayout.show( tabbed, item.getTitle() );
        }
    }
}
