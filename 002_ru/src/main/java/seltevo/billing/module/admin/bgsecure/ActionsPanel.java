/*
 * Shows every module's actions as a checkbox tree so the user can pick permissions, and converts
 * the checked leaves to and from "mid_actionId" code strings and BGSAction lists. setData asks the
 * server for the action list as XML while a timer animates a loading node. buildActionsTree and
 * loadChilds then turn that XML into nodes under rootNode. The search field and the two radio
 * buttons both re-run CheckTree.search on the current text. The setters and getters at the end
 * only read or write the tree's codes, so they assume setData has already filled the tree.
 */
package seltevo.billing.module.admin.bgsecure;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.CheckTree;
import seltevo.billing.module.common.ModTreeNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionsPanel extends BGPanel{

    /**
     * The checkbox tree shown in the scroll pane; it owns the checked-code state that the setters
     * and getters below read and write.
     */
    private CheckTree tree;
    private ModTreeNode	rootNode;
    private BGTextField searchField=new BGTextField();
    private JRadioButton radioStart=new JRadioButton("Начинается",false);
    /**
     * Selected by default, so searches start in "contains" mode; its state is passed to
     * tree.search as the second argument.
     */
    private JRadioButton radioConteint = new JRadioButton("Содержит",true);

    public ActionsPanel() {
        // The root has to exist before the CheckTree is created, because the tree is built around
        // it, and setData later fills this same node again.
        rootNode = new ModTreeNode();
        rootNode.setAttribute("id", "0");
        rootNode.setAttribute("type", "1");
        rootNode.setText("Все действия");
        tree = new CheckTree(this.rootNode);
        jbInit();
    }

    private void jbInit() {

        JScrollPane scrollpane = new JScrollPane(this.tree);

        this.setLayout(new GridBagLayout());
        searchField.setPromptText
                ("Поиск( активируется при кол-ве символов > 2 )",  true, true);

        ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(radioConteint);
        radioGroup.add(radioStart);

        add(scrollpane, new GridBagConstraints(0, 0, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        add(searchField, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        add(radioStart, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        add(radioConteint, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // All three document events re-run the search, so typing, deleting and attribute changes
        // all refilter the tree.
        searchField.getDocument().addDocumentListener(
                new DocumentListener() {
                    public void removeUpdate(DocumentEvent e) {ActionsPanel.this.search(e.getDocument());}
                    public void insertUpdate(DocumentEvent e) {ActionsPanel.this.search(e.getDocument());}
                    public void changedUpdate(DocumentEvent e) {ActionsPanel.this.search(e.getDocument());}
                });

        // Switching between "starts with" and "contains" re-runs the search with the text already
        // typed, without waiting for another keystroke.
        ActionListener radioListener = e -> {
            ActionsPanel.this.search(searchField.getDocument());
        };

        radioConteint.addActionListener(radioListener);
        radioStart.addActionListener(radioListener);
    }

    private void search(Document doc) {
        try {
            String text = doc.getText(0, doc.getLength());
            // Queries shorter than three characters are sent as an empty string; for example "ab"
            // becomes "" while "abc" is passed as is.
            text = (text.length() < 3) ? "" : text;
            // The search is sent only when searchField.isNotPromtText() returns true.
            if(searchField.isNotPromtText()) {
            	tree.search(text, radioConteint.isSelected());
            }
        } catch (BadLocationException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Rebuilds the tree synchronously; any exception from the request or the parsing still reaches
     * the caller after the finally block has run.
     */
    public void setData() {
        this.rootNode.removeAllChildren();
        final ModTreeNode loadTreeNode = new ModTreeNode();
        loadTreeNode.setText("Загрузка");
        this.tree.setTreeTopNode(loadTreeNode);

        // анимация надписи "Загрузка..." на время получения данных
        Timer timer = new Timer();
        // Runs every 500 ms on the timer's own thread, so each text change is handed to the Swing
        // event thread with invokeLater.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> {
                    // "Загрузка" has 8 characters, so the label grows from 1 to 8 dots; at 16
                    // characters it is reset and one dot is added, going back to 9 characters.
                    if(loadTreeNode.getText().length() > 15) {
                        loadTreeNode.setText("Загрузка");
                    }
                    loadTreeNode.setText(loadTreeNode.getText() + ".");
                    ((DefaultTreeModel)tree.getModel()).reload();
                });
            }
        }, 0, 500);

        // The finally block stops the animation and puts rootNode back even when loading fails, so
        // the loading node never stays on screen.
        try {
            buildActionsTree( getModuleActions() );
        } finally {
            timer.cancel();
            this.tree.setTreeTopNode(this.rootNode);
        }
        // This runs only when loading succeeded, because an exception skips it.
        this.repaintTree();
    }

    public void repaintTree(){
        tree.revalidate();
        tree.repaint();
        // Expands the root so the module nodes are visible right after loading.
        tree.expandPath(new TreePath(rootNode.getPath()));
        this.revalidate();
        this.repaint();
    }

    /**
     * Every "actions" element anywhere in the document becomes one module node, and its "id"
     * attribute becomes the mid prefix for all the action codes below it.
     */
    private void buildActionsTree(org.w3c.dom.Document document) {
        for (Element elem : XMLUtils.selectElements(document, "//actions")) {
            ModTreeNode moduleNode = new ModTreeNode();
            moduleNode.setAttribute("id", "0" );
            moduleNode.setText( elem.getAttribute("title") );
            this.rootNode.add(moduleNode);

            loadChilds(elem.getAttribute("id"), elem, moduleNode);
        }
    }

    /**
     * Recursive: first each "group" child becomes a node and is walked with the same mid, then the
     * action and service children become leaves. This puts groups above actions under the same
     * parent. Module and group nodes get id "0"; only leaves carry real "mid_id" codes.
     */
    private void loadChilds(String mid, Element node, ModTreeNode treeNode)
    {
        if (node != null && treeNode != null) {
            for (Element groupNode : XMLUtils.selectElements(node,"group")) {
                ModTreeNode groupTreeNode = new ModTreeNode();
                groupTreeNode.setAttribute("id", "0" );
                groupTreeNode.setText(groupNode.getAttribute("title"));
                treeNode.add(groupTreeNode);
                loadChilds(mid, groupNode, groupTreeNode);
            }

            // Local to a single call, so duplicate keys are skipped only among siblings of one
            // parent, not across different groups.
            Set<String> keySet = new HashSet<>();

            for (Element actionNode : XMLUtils.selectElements(node, "*[name()='action' or name()='service']")) {
                String title = actionNode.getAttribute("title");

                // Elements with an empty title are dropped and get no node at all.
                if(Utils.notEmptyString(title)){
                    // For example, mid "3" and action id "12" give the key "3_12".
                    String key = mid + "_" + actionNode.getAttribute("id");

                    if (!keySet.add(key))
                        continue;

                    ModTreeNode actionTreeNode = new ModTreeNode();
                    actionTreeNode.setAttribute("id", key);
                    actionTreeNode.setText(title);
                    actionTreeNode.setEn(true);
                    treeNode.add(actionTreeNode);
                }
            }
        }
    }

    /**
     * Synchronous server call to GetAllModuleActions in the admin.bgsecure module; the returned
     * bytes are parsed into the DOM that buildActionsTree reads.
     */
    private org.w3c.dom.Document getModuleActions() {
        Request request = new Request();
        request.setModule("admin.bgsecure");
        request.setAction("GetAllModuleActions");
        return XMLUtils.parseDocument(TransferManager.getBytes(request));
    }

    public void setActions(String actions){
        this.tree.setCodes(actions);
    }

    /**
     * Builds the same comma-separated form that getSelectedActions parses; for example (mid "1",
     * id 5) and (mid "2", id 7) give "1_5,2_7". An empty list clears the codes.
     */
    public void setSelectedActions(List<BGSAction> actions){
        if (Utils.isEmptyCollection(actions)) {
            this.tree.setCodes("");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (BGSAction action : actions) {
            sb.append(action.mid).append("_").append(action.actionID).append(",");
        }
        String result = sb.toString();
        // Drops the trailing comma left by the loop, so "1_5,2_7," becomes "1_5,2_7".
        if (result.endsWith(",")) {
            result = result.substring(0, result.length() -1 );
        }
        this.tree.setCodes(result);
    }

    public void setDisabledActions(String actions){
        this.tree.setDisabledNode(actions);
    }

    public String getActions(){
        return this.tree.getCodes();
    }

    /**
     * Reverses setSelectedActions; for example "1_5,2_7" gives two BGSAction objects, and a blank
     * code string gives an empty list.
     */
    public List<BGSAction> getSelectedActions(){
        List<BGSAction> actions = new ArrayList<>();
        String codes = this.tree.getCodes();

        if(Utils.isBlankString(codes))
            return actions;

        String[] mas = codes.split(",");

        for (String actionLine : mas) {
            // Entries without an underscore give fewer than two parts and are skipped. Only the
            // first two parts are used.
            String[] action = actionLine.split("_");

            if (action.length > 1) {
                String mid = action[0];
                int actionId = Utils.parseInt(action[1]);

                BGSAction bgsAction = new BGSAction();
                bgsAction.mid = mid;
                bgsAction.actionID = actionId;
                actions.add(bgsAction);
            }
        }
        return actions;
    }

}
