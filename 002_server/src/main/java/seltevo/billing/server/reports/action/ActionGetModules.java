/*
 * Builds the list of report sources as item elements: a kernel separator with two fixed entries,
 * then modules and then plugins that have at least one report descriptor. A module or plugin
 * counts if the reports folder holds a .rep.xml file whose name starts with its name or id plus an
 * underscore, or a dynamic code resource with the rep.xml extension has such a simple name.
 * Section separators are added only when the section has entries.
 */
package seltevo.billing.server.reports.action;

import seltevo.billing.server.ActionBase;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;

public class ActionGetModules extends ActionBase
{
    private void addSeparator( Element items, String title )
    {
        Element item = createElement( items, "separator" );
        item.setAttribute( "title", title );
    }

    private void addItem( Element items, String module, String title, int mid )
    {
        Element item = createElement( items, "item" );
        item.setAttribute( "module", module );
        item.setAttribute( "title", title );
        // mid is written as text; the kernel and custom entries and every plugin get 0, modules
        // get their own id.
        item.setAttribute( "mid", String.valueOf( mid ) );
    }

    private static final Comparator<BGPluginServer> pluginsComparator = new Comparator<BGPluginServer>()
    {
        @Override
        public int compare( BGPluginServer o1, BGPluginServer o2 )
        {
            // Plugins are ordered by name ignoring case, so "alpha" comes before "Beta".
            return o1.getName().compareToIgnoreCase( o2.getName() );
        }
    };

    private static boolean hasReportFolder( final String module )
    {
        File folder = new File( "reports/" );

        // A missing or non-directory reports folder means no file reports; the prefix includes the
        // underscore, so module "inet" matches "inet_traffic.rep.xml" but not
        // "inetx_traffic.rep.xml".
        return folder.exists() && folder.isDirectory() && folder.listFiles( new FileFilter()
        {
            @Override
            public boolean accept( File pathname )
            {
                return pathname.isFile() && pathname.getPath().endsWith( ".rep.xml" ) && pathname.getName().startsWith( module + "_" );
            }
        } ).length > 0;
    }

    /**
     * Reads all dynamic classes from the database on every call, that is once per module or plugin
     * without a matching file.
     */
    private boolean hasReportDyn( final String module )
        throws BGException
    {
        DynamicCodeDao dcd = new DynamicCodeDao( con );

        for ( DynamicClass dc : dcd.getDynamicClasses() )
        {
            if ( "rep.xml".equals( dc.getResourceExt() ) && dc.getResourceSimpleName().startsWith( module + "_" ) )
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void doAction()
        throws Exception
    {
        Element items = createElement( rootNode, "items" );

        {
            addSeparator( items, "Ядро" );

            addItem( items, "kernel", "Основной модуль", 0 );
            addItem( items, "custom", "Пользовательские", 0 );

            List<BGModule> modules = new ArrayList<BGModule>();

            for ( BGModule m : new ModuleManager( con ).getModules( null ) )
            {
                // The folder is checked first; dynamic code is queried only when no file matches.
                if ( !hasReportFolder( m.getName() ) && !hasReportDyn( m.getName() ) )
                {
                    continue;
                }

                modules.add( m );
            }

            // The separator is written before the module entries so it appears as their heading.
            if ( modules.size() > 0 )
            {
                addSeparator( items, "Модули" );
            }

            for ( BGModule m : modules )
            {
                addItem( items, m.getName(), m.getTitle(), m.getId() );
            }

            List<BGPluginServer> plugins = new ArrayList<BGPluginServer>();
            for ( BGPluginServer p : BGPluginManagerServer.getManager().getPluginsMap().values() )
            {
                if ( !hasReportFolder( p.getId() ) && !hasReportDyn( p.getId() ) )
                {
                    continue;
                }

                plugins.add( p );
            }

            if ( plugins.size() > 0 )
            {
                addSeparator( items, "Плагины" );
            }

            // Only plugins are sorted; modules keep the order ModuleManager returns.
            Collections.sort( plugins, pluginsComparator );

            for ( BGPluginServer p : plugins )
            {
                // Plugins use their id as the module attribute and their name as title.
                addItem( items, p.getId(), p.getName(), 0 );
            }
        }
    }
}
