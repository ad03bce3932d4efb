/*
 * Base class for editor dialogs: a subclass fills panel through addField inside doDialogPanel, and
 * getDialog wraps that panel in a BGOptionPane whose first option runs doApply. The dialog hides
 * and is disposed only when doApply returns true. An exception from doApply is shown as an error
 * and leaves the dialog open. Cancel in the pane is forwarded to doCancel.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGOptionPane;

/**
 * Базовый класс диалоговой панели для редактирования данных.
 */
public class BGEditorDialog<T> {
	protected String title = "Редактор";
	protected BGOptionPane optionPane = null;
	protected JPanel panel = new JPanel(new GridBagLayout());
	protected T data;

	public BGEditorDialog(String title, T data) {
		this.title = title;
		this.data = data;
	}

	public T getData() {
		return data;
	}

	public void open() {
		getDialog().setVisible(true);
	}

	public JDialog getDialog() {
		// The hook runs on every getDialog call, before the option pane takes panel.
		doDialogPanel();

		optionPane = getBGOptionPane();

		// получаем диалог окна
		final JDialog dialog = optionPane.getDialog();

		// при закрытии окна диалог освобождается
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// добавляем обработчик на button 0(ok)
		((JButton) optionPane.getOptions()[0]).addActionListener(e -> {
			// Option 0 is treated as the OK button; returning false from doApply keeps the dialog
			// open for correction.
			try {
				// если doApply() ок закрываем окно
				if(doApply()) {
					dialog.setVisible(false);
					dialog.dispose();
				}
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		});

		return dialog;

	};

	public void doDialogPanel() {
	}

	/**
	 * Переопределенный класс диалога окна.
	 * @return BGOptionPane
	 */
	protected BGOptionPane getBGOptionPane() {
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		// The anonymous subclass routes the pane's cancel to this editor's doCancel.
		return new BGOptionPane(panel, title) {
			@Override
			protected void doCancel() {
				BGEditorDialog.this.doCancel();
			}
		};
	}

	protected void addField(String labelText, JComponent component) {
		// The label and the component each take a new row in column 0 through the RELATIVE grid
		// row, so fields appear in call order; only the component stretches horizontally.
		panel.add(new JLabel(labelText), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 0, 0, 0), 0, 0));
		panel.add(component, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(3, 0, 0, 0), 0, 0));
	}

	public boolean doApply() throws Exception {
		return true;
	}

	public void doCancel() {
	}
}
