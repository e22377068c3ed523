/*
 * Returns a module's config.xml to the client as a hex string of its Base64 text. A non-zero mid
 * is resolved to a module name, and that name is matched against the installed modules to find its
 * server package. A mid of zero uses the kernel admin path instead. The file is read from the
 * classpath under that package path and re-serialized as UTF-8 before encoding.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.io.Base64;

/**
 * Получение конфигурации модуля
 */
public class ActionGetConfigXml
        extends ActionBase {

    @Override
    public void doAction()
            throws Exception {
        String kernelPath = "ru/seltevo/bgbilling/kernel/admin";
        String path = null;

        Element configXml = createElement(rootNode, "configXml");

        // mid is not set in this class; zero selects the kernel path, and any other value is
        // looked up as a module.
        if (mid != 0) {
            ModuleManager manager = new ModuleManager(con);
            String name = manager.getModule(mid).getName();

            List<BGInstalledModule> listModules = manager.getInstalledModules(new String[]{"module"});

            for (BGInstalledModule module : listModules) {
                // Only the first installed module whose name equals the looked-up name is used; if
                // none matches, path stays null and configXml is written without a config
                // attribute.
                if (module.getName().equals(name)) {
                    // The package name becomes a resource path by turning dots into slashes, so
                    // "a.b.server" becomes "a/b/server".
                    path = module.getPackageServer().replaceAll("\\.", "/");
                    break;
                }
            }
        } else {
            path = kernelPath;
        }

        if (path != null) {
            Document doc = XMLUtils.parseDocument(getClass().getResourceAsStream("/" + path + "/config.xml"));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            XMLUtils.serialize(doc, baos, "UTF-8");

            // The bytes are encoded twice, first to Base64 and then that result to hex, so the
            // client must undo both in reverse order.
            configXml.setAttribute("config", Utils.bytesToHexString(Base64.encode(baos.toByteArray())));
        }
    }
}
