/*
 * Builds and drives a Swing form for viewing and editing one device. jbInit lays out a parameter
 * column, a device-group tree and a configuration editor in a horizontal split. initActions
 * registers actions that move data between those widgets and the device object `current`. The
 * "new" and "edit" actions take the object held in the shared AtomicReference and either reset it
 * or copy its values into the widgets, and "ok" copies the widgets back into that same object. The
 * layout depends on devicePanel.isLibrary(): outside library mode the form adds override fields, a
 * second config tab and a second group tree. Subclasses extend the form through
 * addPanelAfterSecret, showCustomValues and saveCustomValues.
 */
package ru.seltevo.oss.systems.inventory.resource.client.device;

import seltevo.billing.module.common.BGPasswordField;
import seltevo.billing.module.common.BGTextArea;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGConfigEditor;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.tree.BGUCheckTree;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService;

/**
 * D is the device bean and T its type bean, so the combos, the service and the device held in
 * currentRef all belong to the one device family supplied by DevicePanel.
 */
public class DeviceFormMain<D extends Device<D, T>, T extends DeviceType> extends BGUPanel {

    /**
     * Compared in jbInit to pick the checkbox wording: "inet" and "voice" each get their own text,
     * and any other value, the empty default included, gets the OrderManager text.
     */
    protected String module = "";
    protected final DevicePanel<D, T> devicePanel;

    protected DeviceTextField deviceId;
    protected BGTextArea deviceTitle;
    protected DeviceTextField identifier;
    /**
     * customIdentifier and customHost are always created but are only placed on screen outside
     * library mode, by addRedefinitionField. No code in this class reads or writes their text;
     * that is left to the showCustomValues and saveCustomValues hooks.
     */
    protected DeviceTextField customIdentifier;
    protected DeviceTextField host;
    protected DeviceTextField customHost;
    protected BGControlPanelPeriod period = new BGControlPanelPeriod();
    protected DeviceTextField user;
    protected BGPasswordField password;
    protected BGPasswordField secret;
    protected BGUComboBox<T> deviceType;
    protected BGUComboBox<T> customDeviceType;

    protected BGUCheckTree<DeviceGroup> deviceGroup;
    /**
     * Created in jbInit only outside library mode and only when neeDeviceGroup is true, so it
     * stays null otherwise.
     */
    protected BGUCheckTree<DeviceGroup> customDeviceGroup;
    protected BGConfigEditor config;
    /**
     * Created only outside library mode, so it is null in library mode.
     */
    protected BGConfigEditor customConfig;
    protected BGConfigEditor configPreview;
    /**
     * Switches configPanel between the "config" card and the "configPreview" card; the preview
     * toggle action is the only code that flips it.
     */
    protected CardLayout configPanelLayout;
    protected JPanel configPanel;
    protected JCheckBox orderManagerDisabled;
    protected JTextArea comment;

    /**
     * Shared holder of the device being edited. The new and edit actions work on the object it
     * holds directly rather than on a copy.
     */
    protected final AtomicReference<D> currentRef;
    /**
     * Object the widgets are loaded from and saved into. It is set by the new and edit actions and
     * read by ok, setEntitySpecId and the preview toggle, so it must be assigned before any of
     * those run.
     */
    protected D current;

    protected DeviceService<D, T> wsDevice;

    /**
     * Read only while jbInit builds the layout. When false, no group tree is placed on screen, but
     * deviceGroup is still created, filled by new/edit, and read by ok.
     */
    protected boolean neeDeviceGroup = true;

    /**
     * Keeps a reference to the parameter column, because jbInit reuses its local panel variable
     * for the group and config panels.
     */
    protected JPanel paramPanel;

    /**
     * Only stores references; the widgets are built later in jbInit, so fields such as deviceType
     * are null until then.
     */
    public DeviceFormMain(DevicePanel<D, T> devicePanel, final AtomicReference<D> currentRef, String module) {
        super( new BorderLayout() );
        // The service comes from the owning panel, so the form and the panel talk to the same
        // device service.
        this.wsDevice = devicePanel.getWs();
        this.devicePanel = devicePanel;
        this.currentRef = currentRef;
        this.module = module;
    }

    @Override
    protected void jbInit() {
        deviceId = new DeviceTextField( 7 );
        // The background is captured before setEditable(false) and restored afterwards. Making a
        // Swing text field non-editable normally switches it to the inactive background, so this
        // keeps the ID looking normal while it stays read-only.
        Color bgColor = deviceId.getBackground();
        deviceId.setEditable( false );
        deviceId.setBackground( bgColor );
        // The title is read-only here, and the ok action does not write it back into the device.
        deviceTitle = new BGTextArea( 2, 30 );
        deviceTitle.setEditable( false );
        identifier = new DeviceTextField();
        customIdentifier = new DeviceTextField();
        host = new DeviceTextField();
        customHost = new DeviceTextField();
        config = new BGConfigEditor();
        configPreview = new BGConfigEditor();
        configPreview.setEditable( false );
        deviceType = new BGUComboBox<T>();
        customDeviceType = new BGUComboBox<T>();

        deviceGroup = new BGUCheckTree<DeviceGroup>( DeviceGroup.class );
        user = new DeviceTextField();
        password = new BGPasswordField();
        secret = new BGPasswordField();

        String orderManagerText;
        // Only the exact strings "inet" and "voice" are special-cased; the switch needs module to
        // be non-null.
        switch (module) {
            case "inet":
                orderManagerText = "обработчик активации сервисов отключен";
                break;
            case "voice":
                orderManagerText = "обработчик активации аккаунта отключен";
                break;
            default:
                orderManagerText = "OrderManager отключен";
                break;
        }

        orderManagerDisabled = new JCheckBox( orderManagerText );

        // Wraps at word boundaries, so a long comment grows downward inside its scroll pane
        // instead of widening the column.
        comment = new JTextArea( 2, 20 );
        comment.setLineWrap( true );
        comment.setWrapStyleWord( true );
        comment.setMargin( new Insets( 3, 3, 3, 3 ) );

        // In this parameter column every row uses gridx 0 and gridy RELATIVE. Each label and each
        // field is therefore its own row, stacked in the order it is added.
        JPanel panel = new JPanel( new GridBagLayout() );
        BGSwingUtilites.wrapEmptyBorder( panel );
        // Assigned before addPanelAfterSecret is called, so an overriding hook can add rows to
        // this same column.
        this.paramPanel = panel;

        // Stays null in library mode; only the non-library branches below use it.
        JTabbedPane leftTabbedPane = null;

        if( !devicePanel.isLibrary() ) {
            leftTabbedPane = new JTabbedPane();
            JScrollPane scrollPane = new JScrollPane( BGSwingUtilites.wrapEmptyBorder( panel, true ),
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
            scrollPane.setBorder( null );
            leftTabbedPane.addTab( "Параметры", scrollPane );
        }

        // The ID row goes first, followed by label/field pairs, so the order of the add calls is
        // the visual order.
        panel.add( getIdPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );

        panel.add( new JLabel( "Название:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
        panel.add( new JScrollPane( deviceTitle ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

        panel.add( new JLabel( "Идентификатор:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
        panel.add( identifier, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

        // Each override row sits directly below its base field, and only outside library mode.
        addRedefinitionField( panel, "Идентификатор (переопределение):", customIdentifier );

        panel.add( new JLabel( "Хост/порт:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        panel.add( host, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
        addRedefinitionField( panel, "Хост/порт (переопределение):", customHost );

        panel.add( new JLabel( "Логин:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        panel.add( user, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

        panel.add( new JLabel( "Пароль:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        panel.add( password, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

        panel.add( new JLabel( "Community/secret:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        panel.add( secret, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
        // The hook runs at this point in the sequence, so any rows it adds land between the secret
        // field and the device type.
        addPanelAfterSecret();

        panel.add( new JLabel( "Тип устройства:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        panel.add( deviceType, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

        addRedefinitionField( panel, "Тип устройства (переопределение):", customDeviceType );

        // weightx 1 lets the checkbox row stretch to the column width.
        panel.add( orderManagerDisabled, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

        panel.add( period, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

        panel.add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        panel.add( new JScrollPane( comment ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

        Component leftComponent = null;
        if( !devicePanel.isLibrary() ) {
            // Glue with weighty 1 takes all leftover vertical space, which keeps the parameter
            // rows packed at the top of the scroll pane.
            panel.add( Box.createGlue(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            // Only this branch creates customDeviceGroup; leftTabbedPane is non-null here because
            // it was created under the same non-library condition.
            if ( neeDeviceGroup ) {
                customDeviceGroup = new BGUCheckTree<DeviceGroup>( DeviceGroup.class );
                // The local panel variable now points to a new group panel, while paramPanel still
                // refers to the parameter column.
                panel = new JPanel( new GridBagLayout() );
                BGSwingUtilites.wrapEmptyBorder( panel );

                panel.add( new JLabel( "Группы устройства:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
                // Both trees use weighty 0.5, so they split the tab's vertical space equally.
                panel.add( new JScrollPane( deviceGroup ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
                panel.add( new JLabel( "Группы устройства (дополнение):" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
                panel.add( new JScrollPane( customDeviceGroup ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

                leftTabbedPane.addTab( "Группы", panel );
            }

            leftComponent = leftTabbedPane;
        }
        else {
            // In library mode the single group tree is appended to the parameter column itself
            // instead of going into its own tab.
            if ( neeDeviceGroup ) {
                JScrollPane pane = new JScrollPane( deviceGroup );
                // A fixed preferred height of 130 with width 0 leaves the width to the layout and
                // gives the tree a bounded height inside the scrolling column.
                pane.setPreferredSize( new Dimension( 0, 130 ) );

                panel.add( new JLabel( "Группы устройства:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
                panel.add( pane, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
            }

            // Shares the extra vertical space with the group pane, whose weighty is also 1.
            panel.add( Box.createGlue(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            JScrollPane scrollPane = new JScrollPane( BGSwingUtilites.wrapEmptyBorder( panel, true ),
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
            scrollPane.setBorder( null );

            leftComponent = scrollPane;
        }

        // The right-hand panel puts the preview button at column 1 of row 0, anchored southeast,
        // and the config cards on row 1 spanning both columns.
        panel = new JPanel( new GridBagLayout() );
        BGSwingUtilites.wrapEmptyBorder( panel );
        panel.add( new BGButton( configPreviewToggle ), new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // In library mode the "config" card is the bare editor. Outside it, the card is a tab pane
        // with the base config and the override config.
        if ( devicePanel.isLibrary() ) {
            panel.add( new JLabel( "Конфигурация:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            configPanelLayout = new CardLayout();
            configPanel = new JPanel( configPanelLayout );
            configPanel.add( config, "config" );
            configPanel.add( configPreview, "configPreview" );
        }
        else {
            customConfig = new BGConfigEditor();

            JTabbedPane tabbed = new JTabbedPane();

            tabbed.addTab( "Конфигурация", BGSwingUtilites.wrapEmptyBorder( config ) );
            tabbed.addTab( "Конфигурация (переопределение)", BGSwingUtilites.wrapEmptyBorder( customConfig ) );

            configPanelLayout = new CardLayout();
            configPanel = new JPanel( configPanelLayout );
            configPanel.add( tabbed, "config" );
            configPanel.add( configPreview, "configPreview" );
        }

        // Both cards sit in one cell that takes all remaining space, so switching cards does not
        // change the layout.
        panel.add( configPanel, new GridBagConstraints( 0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder( JSplitPane.HORIZONTAL_SPLIT,
                leftComponent, panel, 400 );

        add( splitPane, BorderLayout.CENTER );

        // A change in either combo recomputes the entity spec id from both combos through
        // setEntitySpecId.
        deviceType.addActionListener( e -> setEntitySpecId() );
        customDeviceType.addActionListener( e -> setEntitySpecId() );

        // Swing has already toggled the checkbox by the time this listener runs. A declined
        // confirmation therefore sets it back to its previous state, in either direction.
        orderManagerDisabled.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {

                String title;
                // With no context, or with any module other than "inet", the generic OrderManager
                // wording is used.
                if (getContext() != null && "inet".equals( getContext().getModule() )) {
                    title = "обработчик активации сервисов";
                }
                else {
                    title = "OrderManager";
                }

                if ( orderManagerDisabled.isSelected() ) {
                    if ( !BGSwingUtilites.confirm( "Вы действительно хотите отключить " + title, null ) )
                        orderManagerDisabled.setSelected( false );
                }
                else {
                    if ( !BGSwingUtilites.confirm( "Вы действительно хотите включить " + title, null ) )
                        orderManagerDisabled.setSelected( true );
                }
            }
        } );
    }

    /**
     * The override type wins if it has a positive spec id; otherwise the base type's is used;
     * otherwise 0. For example, override 0 and base 12 give 12, override 5 and base 12 give 5, and
     * no positive value gives 0.
     */
    private void setEntitySpecId() {
        int deviceEntitySpecId = 0;
        T typeId = customDeviceType.getSelectedItem();
        if (typeId != null && typeId.getDeviceEntitySpecId() > 0)
            deviceEntitySpecId = typeId.getDeviceEntitySpecId();
        else {
            typeId = deviceType.getSelectedItem();
            if (typeId != null && typeId.getDeviceEntitySpecId() > 0)
                deviceEntitySpecId = typeId.getDeviceEntitySpecId();
        }
        // Writes into current, which must be non-null whenever either combo fires.
        current.setEntitySpecId(deviceEntitySpecId);
    }

    /**
     * Lays out the "ID#" label and the read-only id field side by side in one row.
     */
    private JPanel getIdPanel() {
        JPanel panel = new JPanel( new GridBagLayout() );

        panel.add( new JLabel( "ID#" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( deviceId, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

        return panel;
    }

    /**
     * Outside library mode, adds a label row and a field row with weightx 1; in library mode the
     * field is created but never shown.
     */
    protected void addRedefinitionField( JPanel panel, String labeltext, java.awt.Component field ) {
        if( !devicePanel.isLibrary() ) {
            panel.add( new JLabel( labeltext ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
            panel.add( field, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
        }
    }
    

    /**
     * Дает возможность дополнить форму пользовательскими элементами после поля «Community/secret».
     */
    protected void addPanelAfterSecret() {
    }

    /**
     * One action serves as both "show preview" and "back to editing" and relabels its button on
     * each switch.
     */
    AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction configPreviewToggle = new DefaultAction( "ok.configPreviewToggle", "Текущая конфигурация" ) {
        @Override
        protected void init( JComponent panel, String command, KeyStroke stroke ) {
            super.init( panel, command, stroke );
            // The tooltip is set after super.init so it is applied on top of the action's default
            // setup.
            putValue( SHORT_DESCRIPTION, "Просмотреть полную конфигурацию устройства с учетом родительских устройств и типов устройств" );
        }

        @Override
        public void actionPerformedImpl( ActionEvent e ) throws Exception {
            // The choice depends on whether the preview card is on screen, whichever config tab
            // is selected.
            if ( !configPreview.isShowing() ) {
                // The preview is requested from the service for current's id on every switch to
                // the preview card, not cached.
                String preview = wsDevice.deviceConfigPreview( current.getId() );
                configPreview.setText( preview );

                configPanelLayout.show( configPanel, "configPreview" );
                // Relabels the button so the next press is offered as the way back to editing.
                putValue( Action.NAME, "Редактирование" );
                putValue( Action.SHORT_DESCRIPTION, "Перейти к редактированию" );
            }
            else {
                // Restores the original label and tooltip, which match those set in init.
                configPanelLayout.show( configPanel, "config" );
                putValue( Action.NAME, "Текущая конфигурация" );
                putValue( Action.SHORT_DESCRIPTION, "Просмотреть полную конфигурацию устройства с учетом родительских устройств и типов устройств" );
            }
        }
    };


    /**
     * Возвращает выбранный тип устройства.
     */
    public DeviceType getSelectedDeviceType() {
        return deviceType.getSelectedItem();
    }
    /**
     * The DefaultAction and MenuAction instances below are created without being stored, so
     * registration presumably happens inside their constructors; cutSet lives only in the closures
     * of cut and paste.
     */
    @Override
    protected void initActions() {

        new DefaultAction( "new", "Создать" ) {
            @Override
            public void actionPerformedImpl( ActionEvent e ) throws Exception {
    
                // Reuses the object already in the shared holder rather than creating a new
                // device; currentRef.get() must be non-null here.
                current = currentRef.get();
    
                // Resets the id and the attribute map so the reused object no longer carries the
                // previous device's values.
                current.setId(-1);
                current.setEntityAttributes( new HashMap<>() );
    
                // The selected tree row becomes the parent. With nothing selected, parentId keeps
                // whatever value the object already had.
                D parent = devicePanel.model.getSelectedRow();
                if( parent != null ) {
                    current.setParentId(parent.getId());
                }

                deviceId.setText( "" );
                deviceTitle.setText( "" );
                identifier.setText( "" );
                host.setText( "" );
                period.setLocalDateFrom( null );
                period.setLocalDateTo( null );
                user.setText( "" );
                password.setText( "" );
                secret.setText( "" );

                // The list is sorted by title before filling the combos; the edit action fills
                // them from an unsorted list.
                List<T> deviceTypeList = getContext().getDirectory(devicePanel.getDeviceTypeClass()).list();
                deviceTypeList.sort(Comparator.comparing(IdTitle::getTitle));

                initDeviceTypeCombobox( deviceTypeList );

                if ( customDeviceType != null ) {
                    initCustomDeviceTypeCombo( deviceTypeList );
                }

                // The group tree is loaded without checked ids, so a new device starts with no
                // groups.
                deviceGroup.setData( wsDevice.deviceGroupRoot() );
                deviceGroup.expand();

                orderManagerDisabled.setSelected( false );

                comment.setText( "" );
                config.setText( "" );

                // Runs last so subclass fields are filled after the base widgets.
                showCustomValues();
            }
        };

        // If the holder is empty, no widget changes and current becomes null.
        new DefaultAction( "edit", "Редактировать" ) {
            public void actionPerformedImpl( ActionEvent e ) throws Exception {
                current = currentRef.get();

                if ( current != null ) {
                    // Formats the id as a decimal string; for example, 42 is shown as "42".
                    deviceId.setText(String.format("%d", current.getId()));
                    deviceTitle.setText( current.getTitle() );
                    identifier.setText( current.getIdentifier() );
                    host.setText( current.getHost() );
                    period.setDateFrom( current.getDateFrom() );
                    period.setDateTo( current.getDateTo() );
                    user.setText( current.getUsername() );
                    password.setText( current.getPassword() );
                    secret.setText( current.getSecret() );

                    // The same list feeds both combos; each init method copies it before adding
                    // its placeholder entries.
                    List<T> deviceTypeList = getContext().getDirectory(devicePanel.getDeviceTypeClass()).list();
                    initDeviceTypeCombobox( deviceTypeList );

                    if ( customDeviceType != null ) {
                        initCustomDeviceTypeCombo( deviceTypeList );
                    }
                    // The combo's data is set first, so the stored type id can be matched against
                    // the loaded entries.
                    deviceType.setSelectedItem( current.getDeviceTypeId() );

                    orderManagerDisabled.setSelected( current.isOrderManagerDisabled() );

                    DeviceGroup deviceGroupRoot = wsDevice.deviceGroupRoot();
                    // Null group ids are replaced by an empty set, so the tree shows nothing
                    // checked instead of failing.
                    deviceGroup.setData( deviceGroupRoot, current.getDeviceGroupIds() != null ? current.getDeviceGroupIds() : Collections.<Integer>emptySet() );
                    deviceGroup.expand();

                    comment.setText( current.getComment() );
                    config.setText( current.getConfig() );

                    showCustomValues();
                }
            }
        };

        // Only fills current from the widgets and makes no service call.
        new DefaultAction( "ok", "Сохранить" ) {
            public void actionPerformedImpl( ActionEvent e ) throws Exception {

                // With nothing selected, the device keeps its previous type id.
                if ( deviceType.getSelectedItem() != null )
                    current.setDeviceTypeId( deviceType.getSelectedItem().getId() );

                // Group ids come from the checked nodes of the base tree only.
                current.setDeviceGroupIds( deviceGroup.getChecked() );
                current.setIdentifier( identifier.getText() );
                current.setHost( host.getText() );
                current.setDateFrom( period.getDateFrom() );
                current.setDateTo( period.getDateTo() );
                current.setUsername( user.getText() );
                // Converts the password fields' char arrays into Strings for the bean.
                current.setPassword( new String( password.getPassword() ) );
                current.setSecret( new String( secret.getPassword() ) );
                current.setComment( comment.getText() );
                current.setConfig( config.getText() );
                current.setOrderManagerDisabled( orderManagerDisabled.isSelected() );

                // Runs after the base fields so subclasses can save their own or override values
                // last.
                saveCustomValues();
            }
        };

        // Shared by the cut and paste closures and kept between calls. Being a set, it stores each
        // id once even if the same row appears twice.
        final Set<Integer> cutSet = new HashSet<Integer>();

        new MenuAction( "device.cut", "Вырезать", ClientUtils.getIcon( "cut" ) ) {

            @Override
            public void actionPerformedImpl( ActionEvent e ) throws Exception {
                // Each cut replaces the previous set instead of adding to it.
                cutSet.clear();
                Iterable<D> selectedRows = devicePanel.model.getSelectedRows();
                if( selectedRows == null ) {
                    return;
                }
                for( D d : selectedRows ) {
                    cutSet.add( d.getId() );
                }
            }
        };

        // For example, after cutting rows 5 and 7 and then selecting row 3, paste calls
        // deviceMove(3, {5, 7}), clears the set and refreshes the panel.
        new MenuAction( "device.paste", "Вставить", ClientUtils.getIcon( "paste" ) ) {
            @Override
            public void actionPerformedImpl( ActionEvent e ) throws Exception {
                D parent = devicePanel.model.getSelectedRow();

                // With no target row or an empty set nothing happens, and the cut ids remain
                // available for a later paste.
                if( parent != null && cutSet.size() > 0 ) {
                    devicePanel.deviceMove( parent.getId(), cutSet );
                    cutSet.clear();
                    devicePanel.performAction( "refresh" );
                }
            }
        };

        // Delegates to the panel's own "delete" action.
        new MenuAction( "device.delete", "Удалить", ClientUtils.getIcon( "delete" ) ) {

            @Override
            public void actionPerformedImpl( ActionEvent e ) throws Exception {
                devicePanel.performAction( "delete" );
            }
        };
    }

    
    /**
     * Copies the list before prepending, so the caller's list is untouched; [A, B] becomes
     * [---(-1), A, B].
     */
    protected void initCustomDeviceTypeCombo( List<T> deviceTypeList ) {
        List<T> data = new ArrayList<T>( deviceTypeList );
        data.add( 0, devicePanel.newDeviceType( -1, "---" ) );
        customDeviceType.setData( data );
    }


    /**
     * Prepends two fixed entries: [A, B] becomes [Папка(0), -----(-1), A, B].
     */
    protected void initDeviceTypeCombobox( List<T> deviceTypeList ) {
        List<T> data = new ArrayList<T>( deviceTypeList );
        data.add(0, devicePanel.newDeviceType(0, "Папка"));
        data.add(1, devicePanel.newDeviceType(-1, "-----"));
        deviceType.setData( data );
    }


    /**
     * Hook called at the end of ok; empty here.
     */
    protected void saveCustomValues() {
    }


    /**
     * Hook called at the end of new and edit; empty here.
     */
    protected void showCustomValues() {
    }

    /**
     * A left-aligned text field with a bold font, used for the device's text parameters.
     */
    public static class DeviceTextField extends BGTextField {
        public DeviceTextField() {
            setHorizontalAlignment( SwingConstants.LEFT );
            setFont( getFont().deriveFont( Font.BOLD ) );
        }


        /**
         * Same styling as the no-argument constructor, with a column count; deviceId uses 7.
         */
        public DeviceTextField( int cols ) {
            super( cols );
            setHorizontalAlignment( SwingConstants.LEFT );
            setFont( getFont().deriveFont( Font.BOLD ) );
        }

    }
}
