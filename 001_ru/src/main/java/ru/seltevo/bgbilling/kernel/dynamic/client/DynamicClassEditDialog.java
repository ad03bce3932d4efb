/*
 * Modal dialog that gathers a template, package and name, plus superclass and interfaces for the
 * built-in Java class template, and turns them into GeneratorOptions. The constructor fills the
 * template list, built-in entry first and server templates when asked, then lays out and wires the
 * controls. showDialog blocks until OK or cancel closes the window and returns which one, and
 * callers read getGeneratorOptions afterwards. OK closes the dialog only when the name is not
 * blank.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.dynamic.common.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.GeneratorTemplate;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Новый класс или файл: шаблон, пакет, имя; для класса по шаблону "Java класс" - суперкласс и
 * интерфейсы (через запятую).
 */
public class DynamicClassEditDialog
    extends JDialog
{
    /** встроенный шаблон: класс, код которого генерирует сервер */
    private static final GeneratorTemplate JAVA_CLASS = new GeneratorTemplate()
    {
        @Override
        public String getExtension()
        {
            return "java";
        }

        @Override
        public String toString()
        {
            return "Java класс";
        }
    };

    private final JComboBox<GeneratorTemplate> templates = new JComboBox<>();
    private final JTextField packageName = new JTextField( 30 );
    private final JTextField name = new JTextField( 30 );
    private final JTextField superclass = new JTextField( 30 );
    private final JTextField interfaces = new JTextField( 30 );
    /**
     * Remains "cancel" unless OK passes validation, so closing from the window frame also reports
     * "cancel".
     */
    private String result = "cancel";

    /**
     * @param withTemplates - предлагать и пользовательские шаблоны
     */
    public DynamicClassEditDialog( Window owner, String pkg, boolean withTemplates )
    {
        super( owner, "Новый класс", ModalityType.APPLICATION_MODAL );
        templates.addItem( JAVA_CLASS );
        if( withTemplates )
        {
            try
            {
                DynamicCodeService service = new ClientContext( "kernel.dynamic", 0, 0, null ).getPort( DynamicCodeService.class );
                for( CustomTemplate template : service.getTemplateList( new Page( 1, 0 ) ).getList() )
                {
                    templates.addItem( template );
                }
            }
            catch( Exception e )
            {
                // If loading fails, an error is shown and the dialog still opens with only the
                // built-in template.
                ClientUtils.showErrorMessageDialog( e );
            }
        }
        packageName.setText( pkg );
        // Superclass and interfaces apply only to the built-in template and are disabled for
        // custom ones; they start enabled because the first addItem already selected the built-in
        // entry.
        templates.addActionListener( e -> {
            boolean javaClass = getSelectedTemplate() == JAVA_CLASS;
            superclass.setEnabled( javaClass );
            interfaces.setEnabled( javaClass );
        } );

        JPanel fields = new JPanel( new GridBagLayout() );
        addField( fields, 0, "Шаблон:", templates );
        addField( fields, 1, "Пакет:", packageName );
        addField( fields, 2, "Имя:", name );
        addField( fields, 3, "Суперкласс:", superclass );
        addField( fields, 4, "Интерфейсы:", interfaces );

        JButton ok = new JButton( "OK" );
        JButton cancel = new JButton( "Отмена" );
        ok.addActionListener( e -> {
            // The name is the only required field; an empty package is accepted.
            if( name.getText().isBlank() )
            {
                ClientUtils.showErrorMessageDialog( "Введите имя" );
                return;
            }
            result = "ok";
            dispose();
        } );
        cancel.addActionListener( e -> dispose() );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( ok );
        buttons.add( cancel );

        getContentPane().add( fields, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
        // Enter in any field activates OK and its validation.
        getRootPane().setDefaultButton( ok );
        pack();
        setLocationRelativeTo( owner );
    }

    private static void addField( JPanel panel, int row, String label, JComponent field )
    {
        // The label column keeps its width, while the field column takes all extra width (weightx
        // 1) and fills it horizontally.
        panel.add( new JLabel( label ), new GridBagConstraints( 0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                               new Insets( 3, 5, 3, 3 ), 0, 0 ) );
        panel.add( field, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                  new Insets( 3, 3, 3, 5 ), 0, 0 ) );
    }

    /**
     * "ok" или "cancel".
     */
    public String showDialog()
    {
        // With APPLICATION_MODAL, setVisible blocks until dispose, so result is final when it is
        // returned.
        setVisible( true );
        return result;
    }

    public GeneratorTemplate getSelectedTemplate()
    {
        return (GeneratorTemplate)templates.getSelectedItem();
    }

    /**
     * Класс или папка - "пакет.имя", файл - "пакет:имя.расширение"; текст шаблона - в rawResourceData.
     */
    public GeneratorOptions getGeneratorOptions()
    {
        GeneratorOptions options = new GeneratorOptions();
        String pkg = packageName.getText().trim();
        String simpleName = name.getText().trim();
        String extension = getSelectedTemplate().getExtension();
        // A blank or "java" extension gives a dotted class name: package "a.b" and name "Foo" give
        // "a.b.Foo", an empty package gives "Foo".
        if( Utils.isBlankString( extension ) || "java".equals( extension ) )
        {
            options.setFullClassName( pkg.isEmpty() ? simpleName : pkg + "." + simpleName );
        }
        else
        {
            // Other extensions use a colon and append the extension once: package "a.b", name
            // "conf", extension "xml" give "a.b:conf.xml", and the name "conf.xml" is kept as
            // typed; an empty package leaves a leading colon.
            options.setFullClassName( pkg + ":" + (simpleName.endsWith( "." + extension ) ? simpleName : simpleName + "." + extension) );
        }
        // A custom template sends only its text and ignores the superclass and interface fields;
        // the built-in one sends those two instead.
        if( getSelectedTemplate() instanceof CustomTemplate template )
        {
            options.setRawResourceData( template.getData() );
        }
        else
        {
            options.setSuperclassName( superclass.getText().trim() );
            // Spaces are removed before splitting, and the LinkedHashSet drops repeats while
            // keeping first order: "A, B,A" gives A then B.
            Set<String> names = new LinkedHashSet<>( Utils.toList( interfaces.getText().replace( " ", "" ), "," ) );
            options.setInterfaceNames( names );
        }
        return options;
    }
}
