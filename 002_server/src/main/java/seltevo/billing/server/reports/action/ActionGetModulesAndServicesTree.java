/*
 * Turns a client-supplied XML layout into a modules tree of folders and services for every cached
 * module that has services. The nodeContent parameter holds a module element whose service_set
 * children, keyed by mid, describe nested folders; each folder lists service ids in its items
 * attribute, says "other" to take all services not yet placed, or contains subfolders. Placed
 * services are removed from a per-module map as they are emitted, so each appears at most once and
 * "other" takes only the leftovers. Modules without a service_set get a flat list sorted by title.
 */
package seltevo.billing.server.reports.action;

import seltevo.billing.server.ActionBase;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionGetModulesAndServicesTree
    extends ActionBase
{
    public void doAction()
        throws SQLException,
            BGException
    {
        String folders = getParameter( "nodeContent", "" );
        // With blank nodeContent no modules element is created at all.
        if ( Utils.notBlankString( folders ) )
        {
            Map<Integer, Element> serviceSetMap = new HashMap<Integer, Element>();
            Document doc = XMLUtils.parseDocument( new InputSource( new StringReader( folders ) ) );
            // The first module element anywhere in the document is used; only its direct
            // service_set children are collected.
            Element rootElement = XMLUtils.selectElement( doc, "//module" );
            NodeList nodeList = rootElement.getChildNodes();
            for ( int i = 0; i < nodeList.getLength(); i++ )
            {
                Node node = nodeList.item( i );
                if ( node.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element item = (Element) node;
                    if ( item.getNodeName().equals( "service_set" ) )
                    {
                        // A missing or unparsable mid becomes 0; a later service_set with the same
                        // mid replaces an earlier one.
                        serviceSetMap.put( Utils.parseInteger( item.getAttribute( "mid" ), 0 ), item );
                    }
                }
            }

            Element modulesElement = createElement( rootNode, "modules" );

            ModuleCache cache = ModuleCache.getInstance();
            List<BGModule> moduleList = cache.getModulesList();
            for ( BGModule module : moduleList )
            {
                // Service id to service map that folders consume as they place services; it is
                // rebuilt for each module.
                Map<Integer, Service> moduleServices = new HashMap<Integer, Service>();
                for ( Service s : cache.getModuleServicesList( module.getId() ) )
                {
                    moduleServices.put( s.getId(), s );
                }
                // Modules without services are left out of the tree.
                if ( moduleServices.size() <= 0 )
                {
                    continue;
                }

                Element currentModule = createElement( modulesElement, "module" );
                currentModule.setAttribute( "id", String.valueOf( module.getId() ) );
                currentModule.setAttribute( "type", "1" );
                currentModule.setAttribute( "title", module.getTitle() );

                // Each direct element child of the matching service_set becomes a top-level
                // folder, titled by its title attribute, which DOM returns as empty text when
                // absent.
                Element serviceSetElement = serviceSetMap.get( module.getId() );
                if ( serviceSetElement != null )
                {
                    nodeList = serviceSetElement.getChildNodes();
                    for ( int i = 0; i < nodeList.getLength(); i++ )
                    {
                        Node node = nodeList.item( i );
                        if ( node.getNodeType() == Node.ELEMENT_NODE )
                        {
                            Element nodeElement = (Element) nodeList.item( i );
                            Element folderElement = createElement( currentModule, "folder" );
                            folderElement.setAttribute( "type", "1" );
                            folderElement.setAttribute( "title", nodeElement.getAttribute( "title" ) );
                            // Folders are filled in document order: with services 1, 2, 3, a first
                            // folder items="other" takes all three and a later folder items="2"
                            // gets none.
                            addElements( moduleServices, nodeElement, folderElement );
                        }
                    }
                }
                else
                {
                    // Without a layout every service goes directly under the module, sorted by
                    // title.
                    List<Service> serviceList = new ArrayList<Service>( moduleServices.values() );
                    Collections.sort( serviceList, new Comparator<Service>()
                    {
                        @Override
                        public int compare( Service o1, Service o2 )
                        {
                            // String.compareTo makes the order case-sensitive, so "Zeta" sorts
                            // before "alpha".
                            return o1.getTitle().compareTo( o2.getTitle() );
                        }
                    } );
                    for ( Service s : serviceList )
                    {
                        addService( s, currentModule );
                    }
                }
            }
        }
    }

    /**
     * Fills one folder from its layout element, recursing into subfolders and consuming services
     * from moduleServices.
     */
    private void addElements( Map<Integer, Service> moduleServices, Element xmlFolderElement, Element folderElement )
    {
        String values = xmlFolderElement.getAttribute( "items" );

        if ( Utils.notBlankString( values ) )
        {
            // "other" must be the whole attribute value; "other,5" is split and treated as a list
            // of ids.
            if ( values.equals( "other" ) )
            {
                addServiceElement( moduleServices, folderElement );
                // Clearing the map after "other" leaves nothing for later folders of the same
                // module.
                moduleServices.clear();
            }
            else
            {
                // For items="5,7,5", services 5 and 7 are added in that order; the second 5 is
                // skipped because it was already removed, as is any id not among the module's
                // services.
                String[] split = values.split( "," );
                for ( String s : split )
                {
                    Service service = moduleServices.remove( Utils.parseInt( s ) );
                    if ( service != null )
                    {
                        addService( service, folderElement );
                    }
                }
            }
        }
        else
        {
            // Without an items attribute, each element child becomes a subfolder to any depth; a
            // folder with neither items nor children stays empty.
            NodeList nodeList = xmlFolderElement.getChildNodes();
            for ( int i = 0; i < nodeList.getLength(); i++ )
            {
                Node node = nodeList.item( i );
                if ( node.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element elementNode = (Element) node;
                    Element root4nextLevelFolder = createElement( folderElement, "folder" );
                    root4nextLevelFolder.setAttribute( "type", "1" );
                    root4nextLevelFolder.setAttribute( "title", elementNode.getAttribute( "title" ) );
                    addElements( moduleServices, elementNode, root4nextLevelFolder );
                }
            }
        }
    }

    private void addServiceElement( Map<Integer, Service> services, Element resultElement )
    {
        // Leftover services are sorted by title before being emitted.
        List<Service> serviceList = new ArrayList<Service>( services.values() );
        Collections.sort( serviceList, new Comparator<Service>()
        {
            @Override
            public int compare( Service o1, Service o2 )
            {
                return o1.getTitle().compareTo( o2.getTitle() );
            }
        } );
        for ( Service s : serviceList )
        {
            addService( s, resultElement );
        }
    }

    private void addService( Service service, Element element )
    {
        // Each service becomes a service element carrying its id and title.
        Element serviceElement = createElement( element, "service" );
        serviceElement.setAttribute( "id", String.valueOf( service.getId() ) );
        serviceElement.setAttribute( "title", service.getTitle() );
    }
}
