package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.BGBorderFactory;
import seltevo.billing.module.common.ListItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;

public class SimpleEditor extends BGPanel
{
	/**
	 * Sent as the mode attribute on every request that this panel and its dialog make.
	 */
	private int mode;
	/**
	 * nameEditor titles the border around the list; editor_name is appended to the create and edit
	 * dialog titles.
	 */
	private String nameEditor;
	private String editor_name;
	private JList<ListItem> list = new JList<ListItem>();

	public SimpleEditor(String nameEditor, String editor_name, int mode) {
		this.nameEditor = nameEditor;
		this.editor_name = editor_name;
		this.mode = mode;

		try {
			jbInit();
		}
		catch (Exception e) {
			// Layout errors are only printed as a stack trace; the key listener below is still
			// added.
			e.printStackTrace();
		}

		list.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_I) {
					ListItem li = list.getSelectedValue();

					if (li != null) {
						ClientUtils.showMessageDialog("Код = " + (String) li.getAttribute("id"), "Код значения");
					}
				}
			}
		});
	}

	private void jbInit() throws Exception
	{
		list.setBorder(BGBorderFactory.createEmptyBorder());
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				list_mouseClicked(e);
			}
		});

		JPanel jPanel3 = new JPanel(new GridBagLayout());
		// The titled border shows nameEditor above the list.
		jPanel3.setBorder(new BGTitleBorder(nameEditor));

		jPanel3.add(new JScrollPane(
			list), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 5, 5, 5), 0, 0));

		setLayout(new GridBagLayout());

		add(jPanel3, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	public void setData()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("ListDirectory");
		request.setAttribute("mode", mode);

		// The reply is applied only when ClientUtils.checkStatus accepts it; otherwise the list
		// keeps its current items.
		Document doc = getDocument(request);

		if (ClientUtils.checkStatus(doc)) {
			setDocument(doc);
		}
	}

	@Override
	public void setDocument(Document doc)
	{
		// Clears the inherited id, then rebuilds the list from the //directory node of the reply.
		id = null;

		ClientUtils.buildList(list, XMLUtils.selectNode(doc, "//directory"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();

		// Commands are matched by exact string, and unknown commands are ignored.
		if ("newItem".equals(actionCommand)) {
			newItem();
		}
		else if ("editItem".equals(actionCommand)) {
			editItem();
		}
		else if ("deleteItem".equals(actionCommand)) {
			ListItem item = list.getSelectedValue();

			if (item == null) {
				ClientUtils.showErrorMessageDialog("Выберите строку для удаления!");
				return;
			}

			// If the user declines in confirmDelete, the method returns without sending anything.
			if (!ClientUtils.confirmDelete(item)) {
				return;
			}

			Request request = new Request();
			request.setModule(module);
			request.setAction("DeleteDirectoryItem");
			request.setAttribute("mode", mode);
			// The id attribute of the selected list item identifies the row in the delete request.
			request.setAttribute("id", item.getAttribute("id"));

			// On a failed status the list is not reloaded.
			if (!ClientUtils.checkStatus(getDocument(request))) {
				return;
			}

			setData();
		}
		else if ("refresh".equals(actionCommand)) {
			setData();
		}
	}

	void list_mouseClicked(MouseEvent e)
	{
		if (e.getClickCount() == 2) {
			editItem();
		}
	}

	@Override
	public void newItem()
	{
		ListItem listItem = new ListItem();
		// A new item carries the id value "new", which doApply sends unchanged as the id
		// attribute.
		listItem.setAttribute("id", "new");
		new Editor("Создание " + editor_name, listItem).getDialog().setVisible(true);
	}

	@Override
	public void editItem()
	{
		ListItem item = list.getSelectedValue();

		if (item == null) {
			ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
			return;
		}

		new Editor("Редактирование " + editor_name, item).getDialog().setVisible(true);
	}

	class Editor extends BGEditorDialog<ListItem>
	{
		private JTextField title = new JTextField(50);

		public Editor(String title, ListItem data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			// The label and the field stack in one column, and only the field stretches
			// horizontally, with weightx 1.0.
			panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

			panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			// Prefills the text from the item's display title.
			title.setText(data.getGuiTitle());
		}

		@Override
		public boolean doApply() throws Exception
		{
			// A title that is blank after trimming is rejected, and no request is sent.
			if (title.getText().trim().length() == 0) {
				ClientUtils.showErrorMessageDialog("Введите наименование");
				return false;
			}

			Request request = new Request();
			request.setModule(SimpleEditor.this.module);
			request.setAction("UpdateDirectoryItem");
			request.setAttribute("mode", SimpleEditor.this.mode);
			request.setAttribute("id", data.getAttribute("id"));
			// The title is trimmed before it is sent, so " Cash " goes out as "Cash".
			request.setAttribute("title", title.getText().trim());
			// The item's own text goes along as the list attribute, also trimmed.
			request.setAttribute("list", data.getText().trim());

			// Reload and close only on success; on a failed status the dialog stays open.
			if (ClientUtils.checkStatus(SimpleEditor.this.getDocument(request))) {
				SimpleEditor.this.setData();
				return super.doApply();
			}

			return false;
		}
	}
}
