/*
 * Builds the client's startup description: root attributes for time zone, firm title, user and
 * server version, the settings of each billing module and server plugin, the client.gui
 * parameters, and then the menu bar and toolbar read from XML resources. doAction fills the
 * response in that order and calls menuBar and then toolBar. Each of those parses its own document
 * and imports its root element into the response. The menu is merged from the base file, plugin
 * extensions and generated module items, then pruned by the current user's restrictions. Errors
 * inside menuBar or toolBar are printed and swallowed, so the response is still returned without
 * that element.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;
import seltevo.billing.server.admin.bgsecure.bean.RestrictionMap;
import seltevo.billing.server.util.FileUtils;

import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;

public class ActionMenuAndToolBar extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        rootNode.setAttribute( "timeZone", TimeZone.getDefault().getID() );

        String firmTitle = FileUtils.getFileUtils().getFirmTitle();
        // The firm title is optional; when it is null the attribute is left out instead of written
        // empty.
        if (firmTitle != null) {
            rootNode.setAttribute("firmTitle", firmTitle);
        }
        rootNode.setAttribute("user", userName);

        // список модулей биллинга
        Element modules = createElement( rootNode, "moduleParams" );

        // список плагинов сервера
        Element plugins = createElement( rootNode, "pluginParams" );

        // Each module gets a module element with id equal to the module id, holding its
        // ModuleSetup entries. Plugins below get plugin elements keyed by the plugin id.
        List<BGModule> modulesList = ModuleCache.getInstance().getModulesList();
        for( BGModule module : modulesList )
        {
            ModuleSetup moduleSetup = setup.getModuleSetup( module.getId() );
            createModuleParamNode( modules, moduleSetup, String.valueOf( module.getId() ) );
        }

        Map<String, BGPluginServer> pluginsMap = BGPluginManagerServer.getManager().getPluginsMap();
        for( Map.Entry<String, BGPluginServer> entry : pluginsMap.entrySet() )
        {
            createModuleParamNode( plugins, entry.getValue().getSetup(), entry.getValue().getId() );
        }

        // Общие параметры

        Element params = createElement( rootNode, "params" );

        ParameterMap paramMap = setup.sub( "client.gui." );
        for( Map.Entry<String, String> entry : paramMap.entrySet() )
        {
            Element param = createElement( params, "param" );
            param.setAttribute( "key", entry.getKey() );
            param.setAttribute( "value", entry.getValue() );
        }
        // The older key payment.show.balance.for.credit.contract is copied under the client.gui.
        // name only when the client.gui. key is absent, so the client reads one name either way.
        String paramStr = setup.get( "client.gui.payment.show.balance.for.credit.contract" );
        if (paramStr == null) {
            paramStr = setup.get("payment.show.balance.for.credit.contract");
            if (paramStr != null) {
                Element param = createElement(params, "param");
                param.setAttribute("key", "client.gui.payment.show.balance.for.credit.contract");
                param.setAttribute("value", paramStr);
            }
        }

        // The menu and toolbar are appended after the params element, so they follow it in the
        // response.
        menuBar();
        toolBar();

        // версию сервера помещаем в аттрибут узла serverversion

        String serverVersionNumber = VersionInfo.getVersionInfo("server").getVersion();
        rootNode.setAttribute( "serverversion", serverVersionNumber );
    }

    /**
     * Writes one child under rootElem holding a param per setup entry. The child's tag depends on
     * the parent: module under moduleParams, plugin under anything else.
     */
    private void createModuleParamNode(Element rootElem, Preferences setup, String id )
    {
        Object[] entry = setup.entrySet().toArray();
        Element elem = createElement(rootElem, rootElem.getNodeName().equals("moduleParams") ? "module" : "plugin");
        elem.setAttribute( "id", id );

        for( int i = 0; i < entry.length; i++ )
        {
            Element paramModule = createElement( elem, "param" );
            String param = entry[ i ].toString();
            // Splits the entry's string form at the first '='. For example, 'a=b=c' gives key 'a'
            // and value 'b=c'.
            paramModule.setAttribute( "key", param.substring( 0, param.indexOf( "=") ) );
            paramModule.setAttribute( "value", param.substring( param.indexOf( "=") + 1, param.length() ) );
        }
    }

    /**
     * Формирование меню
     * @throws SQLException
     */
    private void menuBar() throws SQLException
    {
        DocumentBuilder docBuilder = null;

        try
        {
            // Restrictions are loaded for the current user before parsing. The map is keyed by
            // menu id for a whole menu and by 'menuId.itemId' for a single item; only a true value
            // hides.
            MenuRestrictManager restrictManager =
                new MenuRestrictManager( con );

            RestrictionMap menuAccessMap = restrictManager.getMenuAccessListForUser( userID );

            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware( true );

            docBuilder = dFactory.newDocumentBuilder();

            // The menu file comes from setting file.menu, default /data/menu.xml, looked up as a
            // classpath resource. If it is not found, url is null, the outer catch prints the
            // error and no menu is added.
            URL url = ActionMenuAndToolBar.class.getResource( setup.get( "file.menu", "/data/menu.xml" ) );
            Document doc = docBuilder.parse( url.toString() );

            Element menuBar  = doc.getDocumentElement();

            NodeList menulist = menuBar.getElementsByTagName( "menu" );

            // Indexes every menu element at any depth by id, so plugin items can be attached to
            // menus already in the file. A later menu with the same id replaces an earlier one in
            // the index.
            Map<String, Element> idElementMenu = new HashMap<String, Element>();
            for( int i = 0; i < menulist.getLength(); i++ ) {
                Element menu = (Element) menulist.item( i );
                String id = menu.getAttribute( "id" );
                if (id != null) {
                    idElementMenu.put(id, menu);
                }
            }

            // добавляем плагины


            int i = 1;
            // i numbers the items placed in the 'plugin' menu across all extensions. The menu and
            // menuItem titles in each extension are resource keys, translated through that
            // extension's plugin.
            for( BGPlugInElement extension : BGPluginManagerServer.getManager().getExtensions(ActionMenuAndToolBar.class.getCanonicalName(), false ) ) {

                // Each extension has its own try. An error skips the rest of that extension, keeps
                // the items already appended, and moves on to the next extension.
                try
                {
                    Element extensionElement = extension.getElement();
                    BGPluginServer plugin = (BGPluginServer) extension.getPlugin();

                    NodeList menuList = extensionElement.getElementsByTagName("menu" );

                    for( int menuIndex = 0; menuIndex < menuList.getLength(); menuIndex++ )
                    {
                        Element menuElement = (Element) menuList.item( menuIndex );
                        String menuId = menuElement.getAttribute( "id" );
                        String menuTitle = plugin.getResourceString( menuElement.getAttribute( "title" ) );

                        NodeList menuItemList = menuElement.getElementsByTagName("menuItem" );

                        for( int itemIndex = 0; itemIndex < menuItemList.getLength(); itemIndex++ )
                        {
                            Element menuItemElement = (Element) menuItemList.item( itemIndex );
                            String menuItemClassName = menuItemElement.getAttribute( "className" );
                            String menuItemTitle = plugin.getResourceString( menuItemElement.getAttribute( "title" ) );

                            Element menu;

                            // A menu id not found in the base file gets a new menu, titled from
                            // the extension and appended at the end of the menu bar. It is
                            // registered so later items with the same id reuse it.
                            if( !idElementMenu.containsKey(menuId) )
                            {
                                menu = doc.createElement( "menu" );
                                menu.setAttribute( "id", menuId );
                                menu.setAttribute( "title", menuTitle );
                                menuBar.appendChild( menu );
                                idElementMenu.put( menuId, menu );
                            }

                            Element menuItem = doc.createElement( "menuItem" );
                            menuItem.setAttribute( "id", menuItemElement.getAttribute("id") );
                            menuItem.setAttribute( "title", menuItemTitle );

                            // Only items in the menu with id 'plugin' get a numbered name. For
                            // example, the second such item titled X gets '2. X'.
                            if( "plugin".equals(menuId)) {
                                menuItem.setAttribute( "name", i++ + ". " + menuItemTitle );
                            }

                            menuItem.setAttribute( "className", menuItemClassName );

                            idElementMenu.get( menuId ).appendChild( menuItem );
                        }
                    }
                }
                catch( Exception ex )
                {
                    ex.printStackTrace();
                }

            }


           // добавляем услуги модулей
            NodeList modulesList = menuBar.getElementsByTagName( "modules" );
            // The first modules element and the first reports element are placeholders. Either may
            // be absent, which skips that kind of generated item.
            Element modules = modulesList!=null && modulesList.getLength()>0 ? (Element)modulesList.item( 0 ) : null;

            NodeList reportsList = menuBar.getElementsByTagName( "reports" );
            Element reports = reportsList!=null && reportsList.getLength()>0 ? (Element)reportsList.item( 0 ) : null;

            // Numbering restarts at 1 for modules, in ModuleCache order. Each module yields a
            // config item and a report item, with id and mid set to the module id and className
            // built from the module's client package.
            i = 1;
            for( BGModule bgModule : ModuleCache.getInstance().getModulesList() ) {

                Element configItem = doc.createElement( "menuItem" );

                configItem.setAttribute( "id", String.valueOf(bgModule.getId()) );
                configItem.setAttribute("mid", String.valueOf(bgModule.getId()));
                configItem.setAttribute("title", bgModule.getTitle());
                configItem.setAttribute("name", i++ + ". " + bgModule.getTitle());
                String packageClient = bgModule.getInstalledModule().getPackageClient();

                if (modules != null) {
                    configItem.setAttribute("className", packageClient + ".ActionServiceConfig");
                    // Inserting before the placeholder puts the items where it stands, in module
                    // order, as siblings under its parent.
                    modules.getParentNode().insertBefore(configItem,  /*referenceNode*/ modules  );
                }

                if (reports != null) {
                    // The deep clone shares id, mid, title and name with the config item; only
                    // className is changed.
                    Element reportItem = (Element) configItem.cloneNode(true);
                    reportItem.setAttribute("className", packageClient + ".ActionServiceReport");
                    reports.getParentNode().insertBefore(reportItem, /*referenceNode*/ reports);
                }
            }

            // удаляем шаблоны модулей
            if (modules != null) {
                // The placeholders are removed only after all modules are inserted, because they
                // serve as insertion points during the loop.
                modules.getParentNode().removeChild( modules );
            }
            if (reports != null) {
                reports.getParentNode().removeChild( reports );
            }

            // Проверяем наличие ограничений для меню
            NodeList menuList = menuBar.getElementsByTagName( "menu" );
            // getElementsByTagName returns a live list. Removing a menu shifts later entries down,
            // so m-- revisits the same index instead of skipping the next menu. Removing a menu
            // also drops its nested menus from the list.
            for( int m = 0; m < menuList.getLength(); m++ ) {

                Element menu = (Element) menuList.item(m);
                String id = menu.getAttribute("id");

                if( id != null ) {

                    Boolean hide = menuAccessMap.get( id );

                    if (hide != null  &&  hide) {
                        menu.getParentNode().removeChild(menu);
                        m--;
                    } else {

                        // проверяем вложенные пункты меню
                        NodeList menuItemList = menu.getElementsByTagName("menuItem");

                        // The same live-list rule applies to items. The restriction key joins menu
                        // and item ids: menu 'reports' with item '5' looks up 'reports.5'. Items
                        // of nested menus are checked here with the outer menu's id, and again
                        // later with their own menu's id.
                        for (int j = 0; j < menuItemList.getLength(); j++) {
                            Element menuItem = (Element) menuItemList.item(j);
                            String itemId = menuItem.getAttribute("id");

                            if (itemId != null) {
                                Boolean hideItem = menuAccessMap.get(id + "." + itemId);
                                if (hideItem != null && hideItem) {
                                    menuItem.getParentNode().removeChild(menuItem);
                                    j--;
                                }
                            }
                        }
                    }
                }
            }

            // importNode copies the tree into the response's document, because a node from the
            // parsed document cannot be appended there directly.
            rootNode.appendChild( rootNode.getOwnerDocument().importNode( menuBar, true ) );
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the toolbar file from setting file.toolbar, default /data/toolbar.xml, and imports its
     * root element unchanged into the response. Unlike the menu, no restrictions or plugin entries
     * are applied. Errors are printed and swallowed.
     */
    private void toolBar() throws SQLException
    {
        DocumentBuilder docBuilder = null;

        try
        {
            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware( true );

            docBuilder = dFactory.newDocumentBuilder();

            URL url = ActionMenuAndToolBar.class.getResource( setup.get( "file.toolbar", "/data/toolbar.xml" ) );
            Document doc = docBuilder.parse( url.toString() );

            Element toolBar  = doc.getDocumentElement();
            rootNode.appendChild( rootNode.getOwnerDocument().importNode( toolBar, true ) );
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }
}
