/*
 * Builds the action descriptions for the kernel, the listed modules and the plugins, and caches
 * them for about a minute. Under a class-wide lock, doAction either copies the cached node's
 * children into the response or reloads everything. On reload, fillXml reads actions/<name>.xml,
 * tags its actions element with an id and title, merges actions/<name>.custom.xml through
 * importCustom, and appends the result to rootNode. The two static fields hold the cached node and
 * the time its load began.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionGetAllModuleActions extends ActionBase {

    /**
     * Points at the response root of the request that last ran a load, so it holds every actions
     * element appended by that load. Later requests copy from it instead of reading files.
     */
    private static Element actionslElement;

    /**
     * Null means there is no usable load. It is reset before each load and set only when the load
     * finishes.
     */
    private static Date lastLoadedTime = null;

    @Override
    public void doAction() throws BGException {
        synchronized (ActionGetAllModuleActions.class) {
            // The children of the cached node are deep-copied into this response's document with
            // importNode. The cached node itself is never moved.
            if (resentlyWasLoaded() && actionslElement != null) {
                for (Node node = actionslElement.getFirstChild(); node != null;
                        node = node.getNextSibling()) {
                    rootNode.appendChild(rootNode.getOwnerDocument().importNode(node, true));
                }
                return;
            }
            // The time is taken before loading, so the minute counts from the start of this load.
            final Date loadStartTime = new Date();
            // Clearing it first means an IOException partway through leaves the cache invalid, so
            // the next request reloads every file.
            lastLoadedTime = null;

            try {
                // Ids are "0" for the kernel, the module's numeric id for modules, and "p" plus
                // the plugin UID for plugins (UID 12 gives "p12").
                fillXml("kernel", "0", "Основной модуль");

                for (BGModule module : ModuleCache.getInstance().getModulesList()) {
                    fillXml(module.getName(), String.valueOf(module.getId()), module.getTitle());
                }

                final Map<String, BGPluginServer> pluginMap = BGPluginManagerServer.getManager()
                        .getPluginsMap();
                for (Map.Entry<String, BGPluginServer> e : pluginMap.entrySet()) {
                    fillXml(e.getKey(), "p" + e.getValue().getPluginUID(), e.getValue().getName());
                }
            } catch (IOException e) {
                throw new BGException(e.getMessage(), e);
            }
            lastLoadedTime = loadStartTime;
        }
    }

    /**
     * Если список действий был загружен недавно, то используется его кэш.
     */
    private boolean resentlyWasLoaded() {
        if (lastLoadedTime == null) {
            return false;
        }

        long diff = (new Date()).getTime() - lastLoadedTime.getTime();
        // toSeconds truncates, so a load that began 60999 ms ago counts as 60 seconds and is
        // reused. At 61000 ms it counts as 61 and forces a reload.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

        // не более минуты назад
        boolean rez =  (seconds <= 60);
        return rez;
    }

    private void fillXml(String name, String moduleId, String title) throws IOException {
        File file = new File("actions/" + name + ".xml");
        // A missing or unreadable main file skips that module even if a custom file exists, and
        // leaves the cached reference unchanged.
        if (file.exists() && file.canRead()) {
            Element rootElement;
            try (final FileInputStream fileInputStream = new FileInputStream(file);
                    Reader reader = new InputStreamReader(fileInputStream)) {

                final Document document = XMLUtils.parseDocument(new InputSource(reader));
                rootElement = XMLUtils.selectElement(document, "//actions");
                // These attributes replace any id or title in the file, so the response carries
                // the ids chosen in doAction.
                rootElement.setAttribute("id", moduleId);
                rootElement.setAttribute("title", title);
            }

            file = new File("actions/" + name + ".custom.xml");
            if (file.exists() && file.canRead()) {
                try (final FileInputStream fileInputStream = new FileInputStream(file);
                        Reader reader = new InputStreamReader(fileInputStream)) {

                    final Document document = XMLUtils.parseDocument(new InputSource(reader));
                    final Element element = XMLUtils.selectElement(document, "//actions");

                    // The merge edits the parsed main document before it is copied, so the copy
                    // appended below already holds the custom entries.
                    importCustom(element, rootElement);
                }
            }
            // importNode is needed because rootElement belongs to the file's own document, not to
            // the response document.
            rootNode.appendChild(rootNode.getOwnerDocument().importNode(rootElement, true));
            actionslElement = rootNode;
        }
    }

    private void importCustom(Element fromElement, Element toElement) {

        // An existing group with this title is reused, so new custom entries land there rather
        // than in a second group.
        Element customGroupElement = XMLUtils.selectElement(toElement,
                "group[@title='Пользовательские']");

        if (customGroupElement == null) {
            customGroupElement = toElement.getOwnerDocument().createElement("group");
            customGroupElement.setAttribute("title", "Пользовательские");

            toElement.appendChild(customGroupElement);
        }

        // "//service" searches the whole custom document, and the lookup below searches the whole
        // main document. A service whose id already exists there has its name, operation and title
        // overwritten in place; other services are created in the custom group.
        for (Element element : XMLUtils.selectElements(fromElement, "//service")) {
            String id = element.getAttribute("id");
            if (Utils.notBlankString(id)) {
                Element el = XMLUtils.selectElement(toElement, "//service[@id='" + id + "']");
                if (el == null) {
                    el = toElement.getOwnerDocument().createElement("service");
                    el.setAttribute("id", id);
                    customGroupElement.appendChild(el);
                }

                el.setAttribute("name", element.getAttribute("name"));
                el.setAttribute("operation", element.getAttribute("operation"));
                el.setAttribute("title", element.getAttribute("title"));
            }
        }

        // Actions follow the same rule, matched by id, with mask and title copied.
        for (Element element : XMLUtils.selectElements(fromElement, "//action")) {
            String id = element.getAttribute("id");
            if (Utils.notBlankString(id)) {
                Element el = XMLUtils.selectElement(toElement, "//action[@id='" + id + "']");
                if (el == null) {
                    el = toElement.getOwnerDocument().createElement("action");
                    el.setAttribute("id", id);
                    customGroupElement.appendChild(el);
                }

                el.setAttribute("mask", element.getAttribute("mask"));
                el.setAttribute("title", element.getAttribute("title"));
            }
        }
    }
}
