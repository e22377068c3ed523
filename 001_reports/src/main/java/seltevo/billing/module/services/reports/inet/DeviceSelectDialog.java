/*
 * Lets the user pick devices of an inet module in a modal dialog and returns them as list items.
 * showDeviceDialog resets the shared static result, builds the dialog and shows it. Because the
 * dialog is application-modal, setVisible blocks until the dialog closes, and the method then
 * returns whatever model the panel's actions left in result. The inner panel creates a device
 * panel by reflection, binds its close and ok actions to handlers that replace result and dispose
 * the dialog, and asks it to refresh.
 */
package seltevo.billing.module.services.reports.inet;

import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.ListItem;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.oss.systems.inventory.resource.client.device.DevicePanel;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

public class DeviceSelectDialog extends BGDialog 
{

	/**
	 * Shared by every dialog instance and read by showDeviceDialog after the dialog closes. The
	 * close and ok actions each replace it with a new model. Closing by the window frame leaves the
	 * empty model showDeviceDialog sets.
	 */
	private static DefaultListModel<ListItem> result;
	
	public DeviceSelectDialog (int inetMid)
	{
		super();
		// Application modality makes setVisible(true) in showDeviceDialog block until the dialog
		// is hidden or disposed, so result is read only after the user has acted.
		setModalityType (Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout (new BorderLayout());
		// The initial size is half the screen in each direction; for example, a 1920x1080 screen
		// gives 960x540.
		Dimension dimension = new Dimension ((int) (getToolkit().getScreenSize().getWidth()/2), (int)(getToolkit().getScreenSize().getHeight()/2));
		setSize (dimension);
		// The module id from the caller becomes the context of this panel and of the device panel
		// created from it.
		ClientContext context = new ClientContext("inet", inetMid, -1, "");
		DeviceSelectPanel deviceSelectPanel = new DeviceSelectPanel (context);
		getContentPane().add (deviceSelectPanel, BorderLayout.CENTER);
		pack();
		moveWindowToCenterScreen();
	}
	
	public static DefaultListModel<ListItem> showDeviceDialog (int inetMid)
	{
		// Reset before the dialog is shown so that a previous call's selection never reaches this
		// caller.
		result = new DefaultListModel<ListItem>();
		DeviceSelectDialog dialog = new DeviceSelectDialog (inetMid);
		dialog.setVisible (true);
		return result;
	}

	
	private class DeviceSelectPanel extends BGUPanel 
	{
		
		private DevicePanel<? extends Device<?, ?>, DeviceType> devPanel;
		
		public DeviceSelectPanel (ClientContext context)
		{
			super (new BorderLayout(), context);
		}

		@Override
		protected void jbInit() throws Exception 
		{
			// the device panel is loaded by name from the inet module
			String devicePanelClassName = "ru.seltevo.bgbilling.modules.inet.api.client.InetDevicePanel";
			
			try
			{
				// The loaded class must have a public constructor taking exactly these three
				// parameter types, or getConstructor throws NoSuchMethodException.
				Class<?>[] constructorSignature = new Class<?>[] { ClientContext.class, int.class, ActionListener.class };
	
				Class<?> clazz = Class.forName (devicePanelClassName);
				devPanel =
						(DevicePanel<? extends Device<?, ?>, DeviceType>) clazz
						.getConstructor (constructorSignature)
						.newInstance (getContext(), 2, null);
			}
			catch (ClassNotFoundException | InstantiationException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException | NoSuchMethodException
					| SecurityException e)
			{
				throw e;
			}
			
			devPanel.build();
			
			// Putting the handlers into the device panel's action map under the keys close and ok
			// ties them to those action names.
			devPanel.getActionMap().put ("close", closeActionForEditor);
			devPanel.getActionMap().put ("ok", okActionForEditor);
			
			BGEditor editor = new BGEditor();
			editor.addForm (devPanel);

			add (editor, BorderLayout.CENTER);
			
			devPanel.performAction ("refresh");
		}
		
		
		private AbstractBGUPanel.DefaultAction closeActionForEditor = new DefaultAction (this, "close", "Закрыть")
		{
			@Override
			public void actionPerformedImpl (ActionEvent e) throws Exception
			{
				// Cancelling leaves an empty model, so the caller receives no devices.
				result = new DefaultListModel<ListItem>();
				DeviceSelectDialog.this.setVisible (false);
				DeviceSelectDialog.this.dispose();
			}
		};
		
		private AbstractBGUPanel.DefaultAction okActionForEditor = new DefaultAction (this, "ok", "Выбрать")
		{
			@Override
			public void actionPerformedImpl (ActionEvent e) throws Exception
			{
				result = new DefaultListModel<ListItem>();
				// The selection is flattened into the fresh model by extractDevices.
				List<? extends Device<?, ?>> deviceList = devPanel.getSelectedDevices();
				extractDevices (deviceList);
				DeviceSelectDialog.this.setVisible (false);
				DeviceSelectDialog.this.dispose();
			}

			// collects leaf devices, descending into devices that have children
			private void extractDevices (List<? extends Device<?, ?>> deviceList)
			{
				// Only a device whose getChildren returns null is added. A device with a non-null
				// list, even an empty one, contributes only its descendants; for example,
				// selecting a device whose two children have null child lists yields two items,
				// not the parent.
				for (Device<?, ?> device : deviceList)
				{
					List<? extends Device<?, ?>> childrenList = device.getChildren();
					if (childrenList == null)
					{
						ListItem li = new ListItem (device.getTitle(), true);
						li.setAttribute("id", String.valueOf(device.getId()));
						result.addElement (li);
					}
					else extractDevices (childrenList);
				}
			};
		};
		
	}


}
