package ru.seltevo.bgbilling.client.util;

import seltevo.billing.common.cache.CacheManagerClient;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.table.BGTable;

import jakarta.xml.ws.soap.SOAPFaultException;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.client.common.EditorTextField;
import ru.seltevo.bgbilling.client.common.ErrorDialog;
import ru.seltevo.bgbilling.client.common.table.tree.DefaultTreeTableModel;
import ru.seltevo.bgbilling.client.common.table.tree.JTreeTable;
import ru.seltevo.bgbilling.client.runner.BGClientRunnerUtil;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

/**
 * Every member is static; the only mutable state kept here is the icons map, and module documents
 * are cached in ClientSetup rather than in this class.
 */
public class ClientUtils {
    /**
     * Выводит диалог подтверждения операции.
     */
    public static boolean confirm(String message, String title) {
        Object obj = message;
        // A message over 50 characters is placed in a read-only text area of 7 rows by 50 columns
        // inside a scroll pane, so a long text cannot stretch the confirm dialog; shorter messages
        // are passed to JOptionPane as a plain string.
        if (message.length() > 50) {
            BGTextArea area = new BGTextArea(message, 7, 50);
            area.setEditable(false);
            obj = BGSwingUtilites.wrapScrollPane(area, 800, 120);
        }

        // showConfirmDialog returns 0 (YES_OPTION) only when "Yes" is pressed; "No" gives 1 and
        // closing the window gives -1, so both count as a refusal.
        return (0 == JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), obj, title, JOptionPane.YES_NO_OPTION));
    }

    /**
     * Выводит диалог удаления объекта.
     */
    public static boolean confirmDelete(Object what) {
        // The object is turned into text with its toString and put in quotes, so callers usually
        // pass a title or a list item whose toString is readable.
        return confirm("Вы уверены, что хотите удалить \"" + what + "\"?", "Удаление");
    }

    /**
     * Builds a modal message dialog whose only option is a custom "Закрыть" button; every message
     * helper below except confirm goes through here.
     */
    public static void showDialog(Object message, String title, int messageType)
    {
        final JButton button = new JButton("Закрыть");
        final JOptionPane optionPane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION);
        // When the options are components, JOptionPane adds them as they are and attaches no
        // closing action to them, so the button needs its own listener.
        optionPane.setOptions(new JButton[] {button});

        final JDialog dialog = optionPane.createDialog(JOptionPane.getRootFrame(), title);

        // Hiding the dialog is what ends the blocking setVisible(true) call further down.
        button.addActionListener(e -> dialog.setVisible(false));

        // The dialog from createDialog is modal, so this call blocks until the button hides it or
        // the window is closed; dispose then releases the native window.
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Выводит диалог с текстом, в окне с возможностью прокрутки.
     */
    public static void showScrollMessageDialog(String message, String title) {
        // The area is 20 rows by 50 columns with a 3-pixel margin on every side, and the scroll
        // pane lets texts of any length fit in that fixed size.
        JTextArea text = new JTextArea(20, 50);
        text.setEditable(false);
        text.setText(message);
        Insets in = new Insets(3, 3, 3, 3);
        text.setMargin(in);
        showDialog(new JScrollPane(text),title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Выводит диалоговое окно с сообщением.
     */
    public static void showMessageDialog(Object message, String title) {
        showDialog(message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Выводит диалоговое окно с сообщением.
     */
    public static void showMessageDialog(Object message) {
        showMessageDialog(message, "Сообщение");
    }

    /**
     * Выводит диалоговое окно с предупреждением.
     */
    public static void warning(String err, String str) {
        // Despite the parameter names, err is the message body and str is the window title.
        showDialog(err, str, JOptionPane.WARNING_MESSAGE);
    }

    public static void showErrorMessageDialog(String err, String str) {
        Object object = err;
        // Errors over 100 characters are put in a 10 by 50 text area inside a scroll pane; shorter
        // ones are shown as a plain string.
        if (err.length() > 100) {
            BGTextArea textArea = new BGTextArea(10, 50);
            textArea.setText(err);
            object = new JScrollPane(textArea);
        }
        showDialog(object, str, JOptionPane.ERROR_MESSAGE);
    }

    public static void showErrorMessageDialog(String err) {
        showErrorMessageDialog(err, "Ошибка");
    }

    /**
     * Отображает сообщение об ошибке.<BR>
     * @param e Exception для разбора
     */
    public static void showErrorMessageDialog(final Throwable e) {
        String message = null;
        // For SOAP faults the server-side reason is normally in the cause, so its localized
        // message, then its plain message, is tried before the fault's own text.
        if (e instanceof SOAPFaultException) {
            Throwable c = e.getCause();

            if (c != null) {
                message = c.getLocalizedMessage();
                if (Utils.isEmptyString(message)) {
                    message = c.getMessage();
                }
            }
            // If the cause gave nothing, e.toString() is used; only if that is empty too does it
            // fall back to the cause's class name.
            if (Utils.isEmptyString(message)) {
                message = e.toString();
                if (Utils.isEmptyString(message)) {
                    message = e.getCause().getClass().getName();
                }
            }
        } else if (e instanceof BGMessageException) {
            // A BGMessageException is shown at once through the String overload, and message stays
            // null, so the block below is skipped for it.
            showErrorMessageDialog(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage());
        } else {
            // Other throwables go from localized message to plain message to class name, so
            // message is never empty after this branch.
            message = e.getLocalizedMessage();
            if (Utils.isEmptyString(message)) {
                message = e.getMessage();
            }
            if (Utils.isEmptyString(message)) {
                message = e.getClass().getName();
            }
        }

        if (message != null) {
            // The "#@!" prefix marks text to be shown as a plain error without stack trace; the
            // first three characters are cut off, so "#@!Нет доступа" is shown as "Нет доступа".
            if (message.startsWith("#@!")) {
                showErrorMessageDialog(message.substring(3));
                return;
            }

            // The anonymous Runnable can only capture an effectively final local, so the chosen
            // text is copied here.
            final String message0 = message;

            // The dialog is queued on the event dispatch thread, so this method returns before
            // anything is shown and may be called from a background thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The stack-trace dialog is used unless the cause's toString names
                    // BGMessageException or BGIllegalAccessException; because a direct
                    // BGMessageException never gets here, the else branch in practice handles only
                    // those wrapped causes.
                    if (!(e instanceof BGMessageException) && !(e.getCause() != null && e.getCause().toString().contains(
                            "BGMessageException")) && !(e.getCause() != null && e.getCause().toString().contains("BGIllegalAccessException"))) {
                        // The full stack trace text goes to the ErrorDialog, and the same trace is
                        // also printed to standard error.
                        ErrorDialog errorDialog = new ErrorDialog(BGException.printStackTraceToString(e), message0);
                        errorDialog.showDialog();
                        e.printStackTrace();
                    } else {
                        // A reply whose trimmed text is "ok" in any letter case is treated as
                        // success and shown as an information box with "Успешно".
                        if (message0.trim().equalsIgnoreCase("ok")) {
                            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Успешно", "Ok", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            int pos;
                            int index;
                            StringBuilder buf = new StringBuilder(
                                    message0);
                            // Long texts are wrapped at about 100 characters per line because
                            // JOptionPane does not wrap a plain string.
                            if (buf.length() > 100) {
                                pos = 100;
                                while (pos < buf.length()) {
                                    // Looks back from pos for the last space; a space is used as
                                    // the break point only if it lies within 99 characters of pos
                                    // and past index 1, otherwise a hard break is inserted at pos,
                                    // and once pos reaches 100000 only hard breaks are made.
                                    index = buf.lastIndexOf(" ", pos);
                                    if (index > 1 && index > pos - 99
                                            && pos < 100000) {
                                        // The newline is inserted before the space, so the space
                                        // moves to the start of the next line.
                                        buf.insert(index, '\n');
                                        pos = index;

                                        // When less than 100 characters remain after the break,
                                        // spaces are added after the newline, their count being
                                        // (100 - remaining) / 1.4 rounded down; with 150
                                        // characters and a space at 95 the text grows to 151,
                                        // remaining is 56, (100 - 56) / 1.4 = 31.4, so 31 spaces
                                        // are added.
                                        if (pos + 100 > buf.length()) {
                                            int l = (int) ((100 - (buf.length() - pos)) / 1.4);
                                            for (int i = 0; i < l; i++) {
                                                buf.insert(index + 1, " ");
                                            }
                                        }
                                    } else {
                                        buf.insert(pos, '\n');
                                    }
                                    // The next break is searched 100 characters after the last
                                    // one, measured in the text as already modified by the
                                    // inserts.
                                    pos += 100;
                                }
                            }
                            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), buf.toString(), "Ошибка", JOptionPane.ERROR_MESSAGE);

                        }
                    }
                }
            });
        }
    }

    /**
     * Проверяет статус документа.
     * @param doc документ
     * @return если успешно - true
     */
    public static boolean checkStatus(final Document doc) {
        // A null document, as for a failed request, counts as failure without any dialog.
        if (doc == null) {
            return false;
        }

        Element data = doc.getDocumentElement();
        // The root element is used directly when it is named "data"; otherwise the /data element
        // is looked up through XMLUtils.
        if (!"data".equals(data.getNodeName())) {
            data = XMLUtils.selectElement(doc, "/data");
        }

        // getAttribute returns an empty string for a missing attribute, so a document with no
        // status falls into the final branch and counts as success.
        String status = data.getAttribute("status");
        // Only "error" with child nodes shows the error text and returns false at the end; an
        // "error" element with no children is treated as success.
        if (status.equals("error") && data.hasChildNodes()) {
            // Выведем диалоговое окошко с текстом ошибки
            showErrorMessageDialog(Utils.getMessage(doc));
        } else if (status.equals("message") && data.hasChildNodes()) {
            // A "message" reply is shown as information in a 7 by 50 text area with a 5-pixel
            // margin and still counts as success.
            JTextArea message = new JTextArea(7, 50);
            Insets in = new Insets(5, 5, 5, 5);
            message.setMargin(in);
            message.setText(Utils.getMessage(doc));
            showMessageDialog(new JScrollPane(message));
            return true;
        } else {
            return true;
        }
        return false;
    }

    /**
     * Проверяет статус документа.
     * @param doc документ
     * @return если успешно - true
     */
    public static boolean getStatus(Component component, Document doc) {
        if (doc == null) {
            return false;
        }

        Element data = XMLUtils.selectElement(doc, "/data");

        // A missing status attribute defaults to "ok"; only "error" with child nodes returns
        // false.
        String status = XMLUtils.getAttribute(data, "status", "ok");
        if (status.equals("error") && data.hasChildNodes()) {
            return false;
        }

        return true;
    }

    /**
     * Cache of icons keyed by the resource path as passed to getIconByPath, filled lazily and
     * shared by all callers; misses are cached too as nullIcon or null.
     */
    private static Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

    /**
     * Возвращает иконку по имени файла "/img/name"
     * @param name - имя файла
     */
    public static ImageIcon getIcon(String name) {
        // Looks in the /img/ resource folder, so "wait.gif" resolves to "/img/wait.gif".
        return getIcon("img", name, true);
    }

    public static ImageIcon getIconByPath(String path, boolean nonNull) {
        // A cached null cannot be told apart from a missing key, so a miss cached with nonNull
        // false is resolved again on each call; the key also ignores nonNull, so a nullIcon cached
        // by one call is returned to later calls that pass false.
        ImageIcon result = icons.get(path);
        if (result == null) {
            URL url;
            // A name that already ends in .png or .gif is used as given; otherwise ".png" is tried
            // before ".gif", so "add" resolves to "add.png" when both exist.
            if (path.endsWith(".png") || path.endsWith(".gif")) {
                url = ClientUtils.class.getResource(path);
            } else {
                url = ClientUtils.class.getResource(path + ".png");
                if (url == null) {
                    url = ClientUtils.class.getResource(path + ".gif");
                }
            }
            // With nonNull the shared empty nullIcon stands in for a missing resource, so callers
            // can pass the result to Swing without a null check.
            result = url == null ? (nonNull ? nullIcon : null) : new ImageIcon(url);
            icons.put(path, result);
        }
        return result;
    }

    public static ImageIcon getIcon(String packageicon, String name, boolean nonNull) {
        // Dots in the package become slashes with a leading and trailing slash, so "ru.app.img"
        // plus "save" gives "/ru/app/img/save"; with a null package the name is resolved relative
        // to this class's package by Class.getResource.
        String path = packageicon == null ? "" : "/" + packageicon.replace('.', '/') + "/";
        return getIconByPath(path + name, nonNull);
    }

    /**
     * Shared empty icon returned for missing resources when nonNull is true; callers can detect a
     * miss by comparing with it by identity.
     */
    public static final ImageIcon nullIcon = new ImageIcon();

    /**
     * Возвращает имя файла ресурсов
     * @param obj - объект по имени класса которого делается предположение о имени ресурса
     */
    public static String getRBName(Object obj) {
        // The bundle name is the object's package plus ".setup", so an object of a class in
        // package ru.app.x gives "ru.app.x.setup"; getModuleDoc(String) turns that name back into
        // a package path.
        return obj.getClass().getPackage().getName() + ".setup";
    }

    /**
     * Возвращает имя файла ресурсов
     * @param objClass - класс объекта по имени которого делается предположение о имени ресурса
     */
    public static String getRBName(Class<?> objClass) {
        return objClass.getPackage().getName() + ".setup";
    }

    /**
     * Отображает диалог об ошибке если не выбрана строка и возвращает поле <code>id</code> выбранной строки таблицы
     */
    public static String getRowId(BGTable table) {
        return getRowId(table, "Выберите строку!", "id");
    }

    /**
     * Возвращает значение колонки <code>categoryName</code> выбранной строки таблицы <code>table</code>.
     * Если строка не выбрана, отображает диалог об ошибке с сообщением <code>msg</code>
     * @return код выбранной строки или null
     */
    public static String getRowId(BGTable table, String msg, String categoryName) {
        String id = null;

        // getSelectedRow returns -1 when nothing is selected; the error dialog is shown only when
        // msg is not null, and null is returned in both cases.
        int selectRowIndex = table.getSelectedRow();

        if (selectRowIndex == -1) {
            if (msg != null) {
                showErrorMessageDialog(msg);
            }
        } else {
            // The selected index is in view order, so with sorting active it is converted to the
            // model index before the row id is read.
            if (table.getRowSorter() != null) {
                selectRowIndex = table.getRowSorter().convertRowIndexToModel(selectRowIndex);
            }

            // A null column name falls back to "id", the same column the one-argument overload
            // uses.
            if (categoryName == null) {
                categoryName = "id";
            }
            id = table.getRowId(selectRowIndex, categoryName);
        }
        return id;
    }

    public static void buildList(JList<ListItem> list, Node doc) {
        // A fresh model is created, and buildMultiList installs it on the list because it differs
        // from the list's current model.
        buildList(list, new DefaultListModel<ListItem>(), doc, null);
    }

    public static void buildList(BGControlPanelListSelect list, Node doc) {
        buildList(list.getList(), list.getListModel(), doc, null);
    }

    public static void buildList(JList<ListItem> list, DefaultListModel<ListItem> model, Node doc) {
        buildList(list, model, doc, null);
    }

    public static void buildList(BGUList<BGUListItem> list, Iterable<Element> elements) {
        List<BGUListItem> data = new ArrayList<BGUListItem>();
        for (Element element : elements) {
            // Each element becomes an item built from its parsed "id" and its "title" attribute.
            BGUListItem item = new BGUListItem(Utils.parseInt(element.getAttribute("id")), element.getAttribute("title"));
            // Boolean.valueOf gives true only for "true" in any letter case; a missing attribute
            // defaults to "false".
            item.setSelected(Boolean.valueOf(XMLUtils.getAttribute(element, "selected", "false")));
            data.add(item);
        }

        // The whole list is replaced at once through setData.
        list.setData(data);
    }

    /**
     * Строит список <code>list</code>
     * @param list - список подлежащий построению
     * @param doc - исходные данные в виде xml
     * @param defaultValue - значение по умолчанию, выбираются все вхождения
     */
    public static void buildList(BGControlPanelListSelect list, Node doc, String defaultValue) {
        buildList(list.getList(), list.getListModel(), doc, defaultValue);
    }

    public static void buildList(JList<ListItem> list, Node doc, String defaultValue) {
        buildList(list, new DefaultListModel<ListItem>(), doc, defaultValue);
    }

    public static void buildList(JList<ListItem> list, DefaultListModel<ListItem> model, Node doc, String defaultValue) {
        List<String> defaultList = new ArrayList<String>();
        // A null default becomes an empty string, so split yields a single empty token; "1,5"
        // gives the tokens "1" and "5", which buildMultiList compares with the id attributes.
        if (defaultValue == null) {
            defaultValue = "";
        }
        Arrays.stream(defaultValue.split(",")).forEach(e -> defaultList.add(e));
        buildMultiList(list, model, doc, defaultList);
    }

    /**
     * Строит список <code>list</code>
     * @param list - список подлежащий построению
     * @param doc - исходные данные в виде xml
     * @param defaults - выбираемые идентификаторы
     */
    public static void buildMultiList(JList<ListItem> list, DefaultListModel<ListItem> model, Node doc, List<String> defaults) {
        if (list == null) {
            return;
        }

        // Clearing first keeps a reused model from gathering duplicates when the list is rebuilt.
        model.clear();

        // запомним индексы выбранных по умолчанию значений
        List<Integer> indices = new ArrayList<Integer>();

        if (doc != null && doc.hasChildNodes()) {
            String title, selected, id;
            ListItem item;
            NamedNodeMap attr_list;
            Node item_attr;
            int j, n;

            n = 0;
            for (Element e : XMLUtils.elements(doc.getChildNodes())) {
                title = XMLUtils.getAttribute(e, "title", null);
                selected = XMLUtils.getAttribute(e, "selected", null);


                // An item is marked selected when it has a "selected" attribute with any value,
                // even "false", because only its presence is tested.
                item = new ListItem(title, selected != null);

                // All attributes are copied so later code can read "id" or any other attribute
                // back through getAttribute.
                attr_list = e.getAttributes();
                for (j = 0; j < attr_list.getLength(); j++) {
                    item_attr = attr_list.item(j);
                    item.setAttribute(item_attr.getNodeName(), item_attr.getNodeValue());
                }

                model.addElement(item);

                // n is the index the item just got in the model, and it is recorded so the list's
                // selection model can mark that row later; an id listed twice in defaults records
                // the same index twice, which adds the same selection again.
                id = (String) item.getAttribute("id");
                if (defaults != null && id != null) {
                    for (String d : defaults) {
                        if (d.equals(id)) {
                            item.setSelected(true);
                            indices.add(Integer.valueOf(n));
                        }
                    }
                }
                n++;
            }
        }

        // The model is set only when it differs from the current one, so a model already attached
        // to the list is not re-installed.
        if (model != list.getModel()) {
            list.setModel(model);
        }
        list.updateUI();

        // Выделим значения по умолчанию
        for (Integer i : indices) {
            // Selection is applied after the model is installed, since installing a new model
            // clears the list's selection.
            list.getSelectionModel().addSelectionInterval(i.intValue(), i.intValue());
        }
    }

    /**
     * Returns the title of every child element in document order, with null where an element has
     * no title attribute.
     */
    public static List<String> buildList(Node doc) {
        List<String> items_title = new ArrayList<String>();
        if (doc != null && doc.hasChildNodes()) {
            for (Element element : XMLUtils.elements(doc.getChildNodes())) {
                items_title.add(XMLUtils.getAttribute(element, "title", null));
            }
        }
        return items_title;
    }

    /**
     * Строит список <code>list</code>
     * @param list - список подлежащий построению
     * @param items - данные в массиве
     */
    public static void buildList(JList<ListItem> list, List<? extends ru.seltevo.common.model.ListItem> items) {
        if (list == null) {
            return;
        }

        // A new model replaces the old one each time, so items from a previous build never remain.
        DefaultListModel<ListItem> model = new DefaultListModel<ListItem>();

        ListItem li;
        String item_name;
        for (ru.seltevo.common.model.ListItem item : items) {
            item_name = item.getTitle();
            li = new ListItem(item_name, false);
            // The numeric id is stored as a string attribute, the same form buildMultiList
            // produces, so getIdFromList and setListSelection work on lists built either way.
            li.setAttribute("id", String.valueOf(item.getId()));
            model.addElement(li);

        }
        list.setModel(model);
    }

    /**
     * Выделяет одну или несколько строк списка <code>list</code>
     * @param list - список у котрого будут выделены строки
     * @param selected_ids - список строк разделенных ','
     */
    public static void setListSelection(JList<ListItem> list, String selected_ids) {
        // The string is converted by Utils.toIntegerList, for example "3,7" into 3 and 7.
        setListSelection(list, Utils.toIntegerList(selected_ids));
    }

    /**
     * Выделяет одну или несколько строк списка <code>list</code>
     * @param list - список у котрого будут выделены строки
     * @param selectedIds - список идентификаторов выделяемых строк
     */
    public static void setListSelection(JList<ListItem> list, List<Integer> selectedIds) {

        if (list != null) {
            ListModel<ListItem> model = list.getModel();

            int n = model.getSize();
            ListItem item;

            // The selected flag of every item is reset first, so after the call the flags match
            // exactly the ids given.
            for (int i = 0; i < n; i++) {
                item = model.getElementAt(i);
                item.setSelected(false);
            }

            // Clears the list's visual selection for the whole range before the matches are added
            // back.
            list.removeSelectionInterval(0, n);

            if (selectedIds != null) {
                String id;
                for (Integer selectedId : selectedIds) {
                    // Ids are compared as strings, so 5 matches an item whose id attribute is "5";
                    // the search stops at the first matching item for each id.
                    id = String.valueOf(selectedId);
                    for (int i = 0; i < n; i++) {
                        ListItem listItem = model.getElementAt(i);
                        if (listItem.getAttribute("id").equals(id)) {
                            list.addSelectionInterval(i, i);
                            listItem.setSelected(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Selects the first item with the given id and stops; when nothing matches the current
     * selection is left unchanged.
     */
    public static void setListSelection(JList<? extends IdTitle> list, int id) {
        if (list != null) {
            ListModel<? extends IdTitle> model = list.getModel();

            int n = model.getSize();
            for (int i = 0; i < n; i++) {
                IdTitle item = model.getElementAt(i);

                if (item.getId() == id) {
                    list.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    /**
     * Формирует модель данных для бинди к JComboBox<ComboBoxItem>
     * @param id - id выбранного по дефолту итема
     */
    public static DefaultComboBoxModel<ComboBoxItem> buildComboBox(Node doc, String id, String field, String title) {
        DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<ComboBoxItem>();
        if (doc != null && doc.hasChildNodes()) {
            for (Element element : XMLUtils.elements(doc.getChildNodes())) {

                // The attribute names for the value and the label are passed in, so the same code
                // serves documents that use names other than "id" and "title".
                String item_id = XMLUtils.getAttribute(element, field, null);
                String item_title = XMLUtils.getAttribute(element, title, null);
                // An element lacking both attributes is skipped; an element with just one of them
                // is still added with the other left null.
                if (item_id == null && item_title == null) {
                    continue;
                }
                ComboBoxItem item = new ComboBoxItem(item_id, item_title);
                // DefaultComboBoxModel selects the first element added while no item is selected,
                // so without a matching id the first item ends up selected.
                model.addElement(item);

                // Each matching item replaces the selection, so when several items share the id
                // the last one wins.
                if (id != null && id.equals(item_id)) {
                    model.setSelectedItem(item);
                }
            }
        }
        return model;
    }

    /**
     * Формирует модель данных для бинди к JComboBox<ComboBoxItem>
     * @param id - id выбранного по дефолту итема
     */
    public static DefaultComboBoxModel<ComboBoxItem> buildComboBox(JSONArray data, int id, String field, String title) {
        DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<ComboBoxItem>();
        if (data != null && !data.isEmpty()) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                // optInt gives -1 for a missing or non-numeric id, and optString gives null for a
                // missing title.
                int itemId = item.optInt(field, -1);
                String itemTitle = item.optString(title, null);
                // An object is kept when it has a non-negative id or a title; {"title":"x"}
                // becomes an item with id -1 and is selected when the requested id is also -1.
                if (itemId >= 0 || itemTitle != null) {
                    ComboBoxItem cbItem = new ComboBoxItem(itemId, itemTitle);
                    model.addElement(cbItem);
                    if (id == itemId) {
                        model.setSelectedItem(cbItem);
                    }
                }
            }
        }
        return model;
    }

    public static DefaultComboBoxModel<ComboBoxItem> buildComboBox(Node doc, String id) {
        return buildComboBox(doc, id, "id", "title");
    }

    public static DefaultComboBoxModel<ComboBoxItem> buildComboBox(JSONArray data, int id) {
        return buildComboBox(data, id, "id", "title");
    }

    public static DefaultComboBoxModel<ComboBoxItem> buildComboBoxWithDefault(Node doc, String id) {
        return buildComboBoxWithDefault(doc, id, "----------");
    }

    public static DefaultComboBoxModel<ComboBoxItem> buildComboBoxWithDefault(Node doc, String id, String defaultName) {
        DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<ComboBoxItem>();
        if (doc != null && doc.hasChildNodes()) {
            // The placeholder with id -1 is added only when the document has children, so for an
            // empty document the model stays empty with no placeholder.
            model.addElement(new ComboBoxItem(-1, defaultName));

            for (Element element : XMLUtils.elements(doc.getChildNodes())) {

                String item_id = XMLUtils.getAttribute(element, "id", null);
                String item_title = XMLUtils.getAttribute(element, "title", null);
                if (item_id == null && item_title == null) {
                    continue;
                }
                // Items are read from the fixed "id" and "title" attributes; the placeholder,
                // added first, stays selected unless an item's id equals the requested id.
                ComboBoxItem item = new ComboBoxItem(item_id, item_title);
                model.addElement(item);

                if (id != null && id.equals(item_id)) {
                    model.setSelectedItem(item);
                }
            }
        }
        return model;
    }

    /**
     * Строит список бокс
     * @param combo - связанный компонент
     * @param doc - исходные данные в виде xml
     */
    public static void buildComboBox(JComboBox<ComboBoxItem> combo, Node doc, String id) {
        combo.setModel(buildComboBox(doc, id));
    }

    /**
     * Строит список бокс
     * @param combo - связанный компонент
     * @param doc - исходные данные в виде xml
     */
    public static void buildComboBox(JComboBox<ComboBoxItem> combo, Node doc, String id, String field, String title) {
        combo.setModel(buildComboBox(doc, id, field, title));
    }

    /**
     * Устанавливает тек.итем по id
     * @param combo - связанный компонент
     * @param id - выделяемый элемент
     */
    public static boolean setComboBoxSelection(JComboBox<ComboBoxItem> combo, int id) {
        // The int is turned into its string form, so it matches items whose stored object is a
        // String such as "5", not an Integer.
        return setComboBoxSelection(combo, String.valueOf(id));
    }

    /**
     * Устанавливает тек.итем по id
     * @param combo - связанный компонент
     * @param id - выделяемый элемент
     */
    @SuppressWarnings("unchecked")
    public static boolean setComboBoxSelection(JComboBox<ComboBoxItem> combo, Object id) {
        boolean result = false;
        // The cast requires the combo to use a DefaultComboBoxModel; another model type fails with
        // ClassCastException.
        DefaultComboBoxModel<ComboBoxItem> model = (DefaultComboBoxModel<ComboBoxItem>) combo.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            // Separator entries of BGComboBox are skipped before the cast to ComboBoxItem.
            if (!BGComboBox.SEPARATOR.equals(model.getElementAt(i))) {
                ComboBoxItem item = model.getElementAt(i);
                // Only the first item whose object equals id is selected; when none matches false
                // is returned and the selection is left as it was.
                if (item.getObject() != null && item.getObject().equals(id)) {
                    combo.setSelectedIndex(i);
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static void setComboBoxSelection(BGUComboBox<? extends IdTitle> combo, int id) {
        if (combo == null || combo.getModel() == null) {
            return;
        }
        // There is no break, so when several items share the id the last one found is the one left
        // selected.
        for (int i = 0; i < combo.getModel().getSize(); i++) {
            if (combo.getModel().getElementAt(i).getId() == id) {
                combo.setSelectedIndex(i);
            }
        }
    }

    public static String getIdFromComboBox(JComboBox<ComboBoxItem> combo) {
        String result = null;

        // Returns null when nothing is selected; otherwise the item's object is cast to String,
        // which requires items created with a string id.
        ComboBoxItem cbi = (ComboBoxItem) combo.getSelectedItem();
        if (cbi != null) {
            result = (String) cbi.getObject();
        }
        return result;
    }

    /**
     * Вернет список выбранных ид в таблице. (разделитель ",");
     */
    public static String getRowIdList(BGTable table, String colName, String err_msg) {
        // getSelectedRows returns view indexes in ascending order, and each is converted to a
        // model index before its id is read.
        int[] rows = table.getSelectedRows();
        StringBuffer id = new StringBuffer(30);

        for (int i = 0; i < rows.length; i++) {
            if (id.length() != 0) {
                id.append(",");
            }
            int row = table.getRowSorter() != null ? table.getRowSorter().convertRowIndexToModel(rows[i]) : rows[i];
            // Ids are joined with commas, so selected rows with ids 3 and 7 give "3,7".
            id.append(table.getRowId(row, colName));
        }
        // An empty selection returns "" and shows err_msg when one is given.
        if (id.length() == 0 && err_msg != null) {
            showErrorMessageDialog(err_msg);
        }
        return id.toString();
    }

    /**
     * Возвращает строку - содержимое всех row
     * @param node - данные в виде XML
     */
    public static String linesToString(Element node) {
        StringBuilder result = new StringBuilder();
        if (node != null) {
            // getElementsByTagName searches all descendants, not only direct children, so nested
            // row elements are included.
            NodeList nl = node.getElementsByTagName("row");
            int size = nl.getLength();
            Element row = null;
            for (int i = 0; i < size; i++) {
                row = (Element) nl.item(i);
                // A row without a text attribute adds an empty line, and every row, the last
                // included, ends with a newline.
                result.append(row.getAttribute("text"));
                result.append("\n");
            }
        }
        return result.toString();
    }

    /**
     * Сохраняет html файл
     * @param text - текст в формате html
     * @param file - куда сохраняем
     */
    public static final void saveHtmlFile(String text, File file) throws Exception {
        //Исправим charset на utf-8
        text = text.replaceAll("[Cc][Hh][Aa][Rr][Ss][Ee][Tt]=[\\-\\w]+", "charset=utf-8");
        // The bytes are encoded in UTF-8, matching the rewritten declaration; a
        // "charset=windows-1251" in the text becomes "charset=utf-8" before saving.
        saveBinaryFile(text.getBytes("utf-8"), file, ".html");
    }

    /**
     * Сохранение текстового файла <code>file</code> в кодировке UTF-8 с расширением <code>ext</code>
     */
    public static final void saveTextFile(String text, File file, String ext) throws IOException {
        // The text is encoded in UTF-8 and the extension rule of saveBinaryFile applies.
        saveBinaryFile(text.getBytes("UTF-8"), file, ext);
    }

    /**
     * Сохраняет файл
     * @param bytes - массив байт
     * @param file - куда сохраняем
     */
    public static void saveBinaryFile(byte[] bytes, File file, String ext) throws IOException {
        String path = file.getAbsolutePath();
        // The extension is added unless the path already ends with it in the given or upper case,
        // so "report" becomes "report.html" and "REPORT.HTML" is kept, while "a.Html" becomes
        // "a.Html.html".
        if (!path.endsWith(ext) && !path.endsWith(ext.toUpperCase())) {
            path = path + ext;
        }

        // The data is written to the adjusted path, not to the File passed in, and an existing
        // file there is overwritten.
        FileOutputStream fos = new FileOutputStream(path);
        fos.write(bytes);
        fos.flush();
        fos.close();
    }

    /**
     * Сохраняет файл
     * @param is - поток для чтения байт
     * @param file - куда сохраняем
     */
    public static void saveBinaryFile(InputStream is, File file, String ext) throws IOException {
        String path = file.getAbsolutePath();
        if (!path.endsWith(ext) && !path.endsWith(ext.toUpperCase())) {
            path = path + ext;
        }

        // The output stream is closed in finally even if copying fails; the input stream is not
        // closed here and stays the caller's to close.
        FileOutputStream fos = new FileOutputStream(path);
        try {
            Utils.flush(is, fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    public static Document getCacheDocument(Document doc, String key) {
        // Delegates to the shared client cache manager, which resolves the document for the given
        // key.
        return CacheManagerClient.getCacheManager().getDocument(doc, key);
    }

    /**
     * Expands every non-leaf descendant of start depth-first, building each path from the tree
     * root through getPath; start itself is not expanded by this method.
     */
    public static void expandTree(JTree tree, DefaultMutableTreeNode start) {
        Enumeration<?> children = start.children();
        while (children.hasMoreElements()) {
            DefaultMutableTreeNode dtm = (DefaultMutableTreeNode) children.nextElement();
            if (!dtm.isLeaf()) {
                TreePath tp = new TreePath(dtm.getPath());
                tree.expandPath(tp);
                expandTree(tree, dtm);
            }
        }
    }

    public static List<String> getExpandedTreeNodeList(JTree tree, String pathdelim) {
        List<String> r = new ArrayList<String>();
        // getRowCount counts only visible rows, so nodes under a collapsed parent are never
        // recorded even if they were expanded before.
        for (int row = 0; row < tree.getRowCount(); row++) {
            TreePath path = tree.getPathForRow(row);
            TreeNode node = (TreeNode) path.getLastPathComponent();
            if (!node.isLeaf() && !tree.isCollapsed(row)) {
                // Each path is stored as the toString of its components joined with pathdelim, for
                // example "Все/Группа" with "/"; setExpandedTreeNodeList reads strings in this
                // form and needs the same delimiter.
                r.add(Utils.toString(Arrays.asList(path.getPath()), pathdelim));
            }
        }
        return r;
    }

    public static void setExpandedTreeNodeList(JTree tree, List<String> expandedNodes, String pathdelim) {
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        for (String n : expandedNodes) {
            // The cast below requires Utils.toList to return an ArrayList.
            List<String> pathcomponents = Utils.toList(n, pathdelim);

            List<Object> comps = new ArrayList<Object>();

            getPathComponents((ArrayList<String>) pathcomponents, comps, root);
            // The path is built from the nodes whose text matched, starting at the root, and
            // expandPath opens it.
            TreePath tp = new TreePath(comps.toArray());
            tree.expandPath(tp);
        }
    }

    /**
     * Consumes the first name; when it equals the current node's text, the node is added and every
     * non-leaf child is tried against the remaining names.
     */
    private static void getPathComponents(ArrayList<String> pathcomponents, List<Object> comps, TreeNode curnode) {
        if (pathcomponents.size() > 0) {
            String currnodename = pathcomponents.remove(0);
            if (currnodename.toString().equals(curnode.toString())) {
                comps.add(curnode);
                for (int i = 0; i < curnode.getChildCount(); i++) {
                    TreeNode child = curnode.getChildAt(i);
                    if (!child.isLeaf()) {
                        // Each child gets its own copy of the remaining names, because remove(0)
                        // changes the list and every sibling must start from the same next name.
                        getPathComponents((ArrayList<String>) pathcomponents.clone(), comps, child);
                    }
                }
            }
        }
    }

    public static final void addShowCodeListener(final BGTable table) {
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_I) {
                    // getRowId(table) shows "Выберите строку!" and returns null when no row is
                    // selected, so no code dialog follows in that case.
                    String id = ClientUtils.getRowId(table);
                    if (id != null) {
                        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Код = " + id, "Код значения",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        });
    }

    /**
     * Открывает в браузере данный Uri.
     * @param uri
     * @throws BGException
     */
    public static void openBrowser(URI uri) throws BGException {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        // Desktop.browse is preferred; if it fails the error is thrown at once and the OS
        // fallbacks below are not tried.
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(uri);
                return;
            } catch (Exception e) {
                throw new BGException("Ошибка открытия: " + e.getMessage());
            }
        }

        try {
            String url = uri.toURL().toString();
            // The fallback is chosen from the lower-cased os.name property; a system matching none
            // of the names does nothing and raises no error.
            String os = System.getProperty("os.name").toLowerCase();
            Runtime rt = Runtime.getRuntime();

            if (os.indexOf("win") >= 0) {

                rt.exec("rundll32 url.dll,FileProtocolHandler " + url);

            } else if (os.indexOf("mac") >= 0) {

                rt.exec("open " + url);

            } else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0) {
                // Build a list of browsers to try, in this order.
                String[] browsers = {"chrome", "/opt/google/chrome/chrome", "firefox", "epiphany", "mozilla", "konqueror", "netscape", "opera", "links", "lynx"};

                // the url is passed as a positional parameter, not inlined into the shell script
                StringBuffer cmd = new StringBuffer();
                for (int i = 0; i < browsers.length; i++) {
                    // Builds a chain such as chrome "$1" || /opt/google/chrome/chrome "$1" and so
                    // on, so each browser is tried in turn until one exits with success.
                    cmd.append((i == 0 ? "" : " || ") + browsers[i] + " \"$1\" ");
                }
                // The script runs through sh -c with "sh" as $0 and the url as $1, so the url
                // reaches each browser as one argument; exec does not wait, so a failure inside
                // the chain is not reported.
                rt.exec(new String[] {"sh", "-c", cmd.toString(), "sh", url});
            }
        } catch (Exception e) {
            throw new BGException("Ошибка открытия: " + e.getMessage(), e);
        }
    }

    public static void exec(String cmd) throws BGException {
        try {
            // Runtime.exec(String) splits the command on whitespace and does not wait for the
            // process; only a failure to start it becomes a BGException.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            throw new BGException(e);
        }
    }

    public static void openTelnet(String host, int port) throws BGException {
        // Only letters, digits and the characters . - _ : [ ] pass the check, so the host cannot
        // bring spaces or quotes into the command strings below.
        if (!isHostName(host)) {
            throw new BGException("Некорректный адрес хоста: " + host);
        }
        String telnet = host + " " + port;
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("win") >= 0) {
            // telnet
            try {
                Runtime.getRuntime().exec("cmd /c start cmd.exe /k \"telnet " + telnet + "\"");
                return;
            } catch (IOException e) {
            }
        } else if (os.indexOf("mac") >= 0) {
            try {
                String url = "telnet://" + host + ":" + port;
                Runtime.getRuntime().exec("open " + url);
                return;
            } catch (IOException e) {
            }
        } else {
            try {
                Runtime.getRuntime().exec("konsole -e telnet " + telnet);
                return;
            } catch (IOException e) {
                try {
                    Runtime.getRuntime().exec(new String[] {"gnome-terminal", "-e", "telnet " + telnet});
                    return;
                } catch (IOException e1) {
                }
            }
        }
        // xterm is the last attempt on every system, reached when the earlier launch threw
        // IOException; only a program that cannot be started counts as a failure here.
        try {
            Runtime.getRuntime().exec(new String[] {"xterm", "-e", "telnet " + telnet});
            return;
        } catch (IOException e) {
        }

        // Reached only when no launcher could be started at all.
        throw new BGException("Функция не поддерживается.");
    }

    private static boolean isHostName(String host) {
        if (Utils.isEmptyString(host)) {
            return false;
        }
        for (int i = 0; i < host.length(); i++) {
            char ch = host.charAt(i);
            // Character.isLetterOrDigit also accepts non-Latin letters such as Cyrillic, and an
            // empty or null host fails earlier.
            if (!Character.isLetterOrDigit(ch) && ".-_:[]".indexOf(ch) < 0) {
                return false;
            }
        }
        return true;
    }

    public static void openTerminal(String cmd) throws BGException {
        String os = System.getProperty("os.name").toLowerCase();
        // Windows runs the command in a new console kept open by /k; other systems try konsole,
        // then gnome-terminal, and xterm is the last attempt on all of them.
        if (os.indexOf("win") >= 0) {
            try {
                Runtime.getRuntime().exec("cmd /c start cmd.exe /k \"" + cmd + "\"");
                return;
            } catch (IOException e) {
            }
        } else {
            try {
                Runtime.getRuntime().exec("konsole -e " + cmd);
                return;
            } catch (IOException e) {
                try {
                    Runtime.getRuntime().exec(new String[] {"gnome-terminal", "-e", cmd});
                    return;
                } catch (IOException e1) {
                }
            }
        }
        try {
            Runtime.getRuntime().exec(new String[] {"xterm", "-e", cmd});
            return;
        } catch (IOException e) {
        }

        throw new BGException("Функция не поддерживается.");
    }

    public static void openFile(File f) throws BGException {
        // Files are opened only through Desktop; when OPEN is not supported a BGMessageException
        // is thrown, which showErrorMessageDialog shows as a plain message.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(f);
            } catch (Exception e) {
                throw new BGException("Ошибка открытия: " + e.getMessage());
            }
        } else {
            throw new BGMessageException("функция не поддерживается");
        }
    }

    /**
     * Выбирает значение поля <code>col</code> из строки, селектированной в таблице <code>table</code>
     *
     * @param table таблица, строки которой могут быть выбраны для определения значения
     * @param col поле, значение которго спозиционирует на нужной строке
     * @return значение поля <code>col</code> или <code>null</code>
     */
    public static String getIdFromTable(BGTable table, int col) {
        String result = null;

        int pos = table.getSelectedRow();
        if (pos >= 0) {
            // Both indexes are view indexes and the value is cast to String, so the column must
            // hold strings; no sorter conversion is done here.
            String val = (String) table.getValueAt(pos, col);
            result = val;
        }
        return result;
    }

    /**
     * Выбирает значение атрибута <code>id</code> из строки, селектированной в списке <code>list</code>
     *
     * @param list список, строки которого могут быть выбраны для определения значения
     * @return значение атрибута <code>id</code> или <code>null</code>
     */
    public static String getIdFromList(JList<ListItem> list) {
        String result = null;

        // With several rows selected, getSelectedValue returns the one with the smallest index.
        ListItem li = list.getSelectedValue();
        if (li != null) {
            result = (String) li.getAttribute("id");
        }
        return result;
    }

    public static void removeFromComboBox(JComboBox<ComboBoxItem> combo, String id) {
        // Only the first item whose object equals id is removed.
        for (int i = 0; i < combo.getItemCount(); i++) {
            ComboBoxItem i_temp = combo.getItemAt(i);
            if (i_temp.getObject().equals(id)) {
                combo.removeItemAt(i);
                break;
            }
        }
    }

    public static final void addShowCodeListener(final JList<?> list) {
        list.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_I) {
                    Object item = list.getSelectedValue();
                    if (item == null) {
                        return;
                    }
                    // ListItem entries show their "id" attribute and IdTitle entries their numeric
                    // id; values of any other type are ignored.
                    if (item instanceof ListItem) {
                        ListItem li = (ListItem) item;
                        if (li != null) {
                            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Код = " + (String) li.getAttribute("id"),
                                    "Код значения", JOptionPane.INFORMATION_MESSAGE);
                        }
                    } else if (item instanceof IdTitle) {
                        IdTitle li = (IdTitle) item;
                        if (li != null) {
                            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Код = " + li.getId(), "Код значения", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Приводит значение поля к нотации cron в пределах от <code>min</code> до <code>max</code>.
     */
    public static void checkValues(JTextField tf, int min, int max) {

        // массив значений
        int[] data = new int[max + 1];
        // data has max + 1 slots, so values from 0 to max can be marked; a slot set to 1 means
        // that value is included.
        int i = 0;

        StringBuffer sb = new StringBuffer(tf.getText().trim());

        // очищаем от мусора
        while (i < sb.length()) {
            char ch = sb.charAt(i);
            if ((ch != '*') && (ch != '-') && (ch != ',') && (ch != '/') && (ch < '0' || ch > '9')) {
                sb.deleteCharAt(i);
            } else {
                i++;
            }
        }

        StringTokenizer st = new StringTokenizer(sb.toString(), ",");
        String token;
        int v1, v2;

        while (st.hasMoreTokens()) {
            // читаем направления разделенные запятыми
            token = st.nextToken();
            if (token.startsWith("*/")) {
                try {
                    i = min;
                    int s = Integer.parseInt(token.substring(2));
                    if (s > 0) {
                        while (i <= max) {
                            data[i] = 1;
                            i += s;
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            } else if ((i = token.indexOf("-")) != -1) {
                try {
                    // пробуем прочитать как 1-3 (от 1 до 3)
                    v1 = Integer.parseInt(token.substring(0, i));
                    v2 = Integer.parseInt(token.substring(i + 1));
                    // A range is kept only when both ends lie within [min, max], and a reversed
                    // range like "5-3" marks nothing; a token such as "1-10/2" fails to parse and
                    // is dropped.
                    if (v1 >= min && v1 <= max && v2 >= min && v2 <= max) {
                        for (i = v1; i <= v2; i++) {
                            data[i] = 1;
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            } else {
                // читаем как 1,2,3
                try {
                    // A lone "*" fails to parse here and is dropped, as is any other unreadable
                    // token.
                    v1 = Integer.parseInt(token);
                    if (v1 >= min && v1 <= max) {
                        data[v1] = 1;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        sb.delete(0, sb.length());

        int len = 0;

        // формируем нотацию
        for (i = min; i <= max; i++) {
            boolean b = (data[i] > 0);
            // The first value of a run is written at once, preceded by a comma unless it is the
            // first entry, and len counts the length of the run.
            if (b && len == 0) {
                sb.append((sb.length() == 0 ? "" : ",") + i);
                len++;
            } else if (b && len > 0) {
                len++;
            } else if (!b && len > 1) {
                sb.append("-" + (i - 1));
                len = 0;
            } else {
                len = 0;
            }
        }

        // A run still open when the loop reaches max is closed with max, so marks 58 and 59 with
        // max 59 give "58-59".
        if (len > 1) {
            sb.append("-" + max);
        }

        tf.setText(sb.toString());
    }

    public static String getListSelectedItemtoString(JList<ListItem> list) {

        StringBuilder result = new StringBuilder();

        ListItem item;
        ListModel<ListItem> listModel = list.getModel();
        for (int i = 0; i < listModel.getSize(); i++) {
            item = listModel.getElementAt(i);

            // Reads the items' own selected flags, set by buildMultiList and setListSelection, not
            // the JList selection model, and joins their ids with commas.
            if (item.isSelected()) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(item.getAttribute("id"));
            }
        }

        return result.toString();
    }

    /**
     * Разрешает одновременно видеть только один компонент из списка.
     * <code>
     * ClientUtils.addOnlyOneShownListener(panelA,panelB);
     * </code>
     */
    public static final void addOnlyOneShownListener(final Component... comp) {
        // When one component becomes shown, all others are hidden; hiding fires componentHidden
        // rather than componentShown, so the listener does not trigger itself again.
        ComponentListener listener = new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                Component showedComponent = e.getComponent();
                for (Component c : comp) {
                    c.setVisible(c == showedComponent);
                }
            }
        };
        // A single listener instance is shared by all components, each holding the full array.
        for (Component c : comp) {
            c.addComponentListener(listener);
        }
    }

    public static final void addShowCodeListener(final JTreeTable dataTree, final DefaultTreeTableModel<?> model) {
        dataTree.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_I) {
                    // The id comes from the node the model reports as selected; with no selection
                    // nothing is shown.
                    ru.seltevo.bgbilling.client.common.table.tree.TreeNode<?> node = model.getSelectedNode();
                    if (node != null) {
                        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Код = " + node.id, "Код значения", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        });
    }

    /**
     * Вызывает слушатель по двойному щелчку левой кнопкой или по нажатию Enter.
     *
     * @param comp виджет на котором установим слушатель
     * @param eventListener действие при открытии
     */
    public static final void addOpenAction(final Component comp, final AWTEventListener eventListener) {
        comp.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button click with a click count of exactly 2 fires the action; a
                // triple click does not.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    eventListener.eventDispatched(e);
                }
            }
        });
        comp.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Enter arrives in keyTyped as the character '\n'; the mouse or key event itself
                // is handed to the listener.
                if (e.getKeyChar() == '\n') {
                    eventListener.eventDispatched(e);
                }
            }
        });

    }

    public static void addEnterDoClickDelegate(final Component comp, final AbstractButton button) {
        comp.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n') {
                    // doClick presses the button programmatically, firing its action listeners as
                    // a user click would.
                    button.doClick();
                }
            }
        });
    }

    /**
     * Возвращяет документ с данным модуля по указанному классу
     */
    public static Document getModuleDoc(Class<?> clazz) {
        // module.xml is looked up relative to the given class's package; the result is not cached
        // and is null when the resource is missing.
        InputStream inputStream = clazz.getResourceAsStream("module.xml");
        return inputStream != null ? XMLUtils.parseDocument(new InputSource(inputStream)) : null;
    }

    public static Document getModuleDoc(String rb_name) {

        // The name must contain a dot, as in the "package.setup" form from getRBName; otherwise
        // null is returned.
        int pos = rb_name != null ? rb_name.lastIndexOf(".") : -1;
        if (Utils.isEmptyString(rb_name) || pos < 0) {
            return null;
        }
        Document document = (Document) ClientSetup.getInstance().getObject(rb_name);
        // Everything before the last dot becomes a resource folder, so "ru.app.x.setup" gives
        // "/ru/app/x/module.xml".
        String classPath = rb_name.substring(0, pos).replaceAll("\\.", "/");

        if (document == null) {
            InputStream inputStream = ClientUtils.class.getResourceAsStream("/" + classPath + "/module.xml");
            if (inputStream != null) {
                document = XMLUtils.parseDocument(new InputSource(inputStream));
                // Only a successfully parsed document is cached under the bundle name; a missing
                // resource is searched again on the next call.
                if (document != null) {
                    ClientSetup.getInstance().putObject(rb_name, document);
                }
            }
        }
        return document;
    }

    public static List<IdTitle> getList(Node item_list) {
        List<IdTitle> result = new ArrayList<IdTitle>();
        if (item_list != null && item_list.hasChildNodes()) {
            for (Element item : XMLUtils.elements(item_list.getChildNodes())) {
                String itemId = XMLUtils.getAttribute(item, "id", null);
                String itemName = XMLUtils.getAttribute(item, "title", null);
                // Each child element becomes an IdTitle with its id parsed by Utils.parseInt and
                // its title attribute, which may be null.
                result.add(new IdTitle(Utils.parseInt(itemId), itemName));
            }
        }
        return result;
    }

    public static final boolean isCtrlI(KeyEvent e) {
        return (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_I;
    }

    /**
     * Получить значение по ключу <code>key</code> из ResourceBundle <code>resourceBundleName</code>.
     * Сначала ищется в бандле с суффиксом _user, затем в основном.
     * @param resourceBundleName имя ресурс бандла
     * @param key ключ
     * @return значение ключа или null
     */
    public static String getValueFromResourceBundle(String resourceBundleName, String key) {
        return getValueFromResourceBundle(resourceBundleName, key, null);
    }

    /**
     * Получить значение по ключу <code>key</code> из ResourceBundle <code>resourceBundleName</code>
     * @param resourceBundleName имя ресурс бандла
     * @param key ключ
     * @param defaultValue значение, если ключ не найден
     * @return значение ключа
     */
    public static String getValueFromResourceBundle(String resourceBundleName, String key, String defaultValue) {
        String value = defaultValue;
        if (resourceBundleName != null && key != null) {

            try {
                // The "_user" bundle is tried first; MissingResourceException covers both a
                // missing bundle and a missing key, so in either case the main bundle is tried
                // next.
                value = ResourceBundle.getBundle(resourceBundleName.concat("_user")).getString(key); //ищем в пользовательском бандле
            } catch (MissingResourceException e) {
                try {
                    // If the key is in neither bundle the default is returned, which is null for
                    // the two-argument overload; for "ru.app.setup" the lookup order is
                    // "ru.app.setup_user", then "ru.app.setup".
                    value = ResourceBundle.getBundle(resourceBundleName).getString(key); //если не нашли то ищем в основном
                } catch (MissingResourceException e1) {
                    //ничего не нашли
                }

            }
        }
        return value;
    }

    /**
     * Shows an undecorated window with the wait.gif icon and the text, centered on the screen; the
     * caller must close the returned Window when the work ends.
     */
    public static Window showWaitWindow(String message) {
        JDialog dialog = new JDialog(JOptionPane.getRootFrame());
        dialog.setUndecorated(true);
        JLabel label = new JLabel(message, ClientUtils.getIcon("wait.gif"), SwingConstants.CENTER);
        dialog.getContentPane().add(label);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // setVisible is called while the dialog is still modeless, so it returns at once and the
        // caller continues; setModal afterwards does not block this call.
        dialog.setVisible(true);
        dialog.setModal(true);
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Painting the label at once draws the text and icon even if the event thread then stays
        // busy with the caller's work.
        label.paintImmediately(label.getBounds());
        return dialog;
    }

    public static String getComponentKey(Component c, String key) {
        StringBuilder sb = new StringBuilder();
        // Walks from the component up through its parents, using each one's name or, when unnamed,
        // its simple class name.
        while (c != null) {
            if (c.getName() != null) {
                sb.append(c.getName());
            } else {
                sb.append(c.getClass().getSimpleName());
            }
            sb.append(":");
            c = c.getParent();
        }
        if (sb.length() > 0) {
            // The trailing ':' is removed before the key is added; an unnamed JTable inside a
            // JPanel named "main" with no further parent and key "cols" gives "JTable:main.cols".
            sb.setLength(sb.length() - 1);
        }
        if (key != null) {
            sb.append(".").append(key);
        }
        return sb.toString();
    }

    public static File getLocalSettingFolder() {
        return BGClientRunnerUtil.getLocalSettingsDir();
    }

    /**
     * Добавить компоненты в грид бог лайаут.
     * @param panel Панель.
     * @param gridy Добавление на (вертикальную) позицию.
     * @param components Массив компоентов двух мерный [][0 на лево][1 на право].
     * @param addBottom Добавить ли "растягиватель" снизу.
     * @return Позицию gridy следующей строки.
     */
    public static int addComponentToPanel(JPanel panel, int gridy, Component[][] components, boolean addBottom) {
        // Each row needs at least two components: index 0 goes in column 0 aligned right, index 1
        // in column 1 aligned left.
        for (Component[] rows : components) {
            panel.add(rows[0], new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(5, 5, 0, 5), 0, 0));

            // The right component is stretched horizontally only when it is an EditorTextField
            // reporting toHorizontal; otherwise it keeps its preferred size.
            int both = rows[1] instanceof EditorTextField && ((EditorTextField) rows[1]).toHorizontal()
                    ? GridBagConstraints.HORIZONTAL
                    : GridBagConstraints.NONE;

            // Column 1 has weightx 1.0, so it takes any extra width, and gridy is advanced once
            // per row.
            panel.add(rows[1], new GridBagConstraints(1, gridy++, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, both,
                    new Insets(5, 5, 0, 5), 0, 0));
        }
        if (addBottom) {
            // The optional glue spans both columns in the next row; starting at 0 with three rows
            // and addBottom, rows go to 0, 1 and 2, the glue to 3, and 4 is returned.
            panel.add(Box.createGlue(), new GridBagConstraints(0, gridy++, 2, 1, 0.0, 0.0,
                    GridBagConstraints.EAST,
                    GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));
        }
        return gridy;
    }
}
