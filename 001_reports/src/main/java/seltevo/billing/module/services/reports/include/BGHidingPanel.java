/*
 * Shows a clickable title label above a content panel that starts hidden. Each click on the label
 * flips the panel between shown and hidden and swaps the arrow marker at the end of the label
 * text. Components that callers add go into the inner panel rather than beside the label, because
 * addImpl redirects adds once construction has finished.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGTitleBorder;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Панель, в которой можно скрыть контейнер.
 * Скрытие производится путем нажатия на заголовок.
 */
public class BGHidingPanel extends JPanel
{
	private final JLabel header;
	private final JPanel container;
	/**
	 * False while the constructor runs, so the header and container are placed in this panel
	 * itself; it is set true at the end, after which every add lands in the container.
	 */
	private final boolean ready;
	
	/**
	 * Marker shown at the end of the title while collapsed; toggle swaps it for the close marker
	 * on expand and back again on collapse.
	 */
	private static final String open = " >>";
	private static final String close = " <<";
	
	/**
	 * Конструктор.
	 * @param title заголовок
	 */
	public BGHidingPanel(String title)
	{
		setLayout(new GridBagLayout());
		setBorder(new BGTitleBorder());
		
		header = new JLabel(title + open, JLabel.LEADING);
		header.setIconTextGap(8);
		header.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		header.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				toggle();
			}
		});

		container = new JPanel(new GridBagLayout());
		
		add(header, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		add(container, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		
		container.setVisible(false);
		ready = true;
	}
	
	@Override
	protected void addImpl(Component comp, Object constraints, int index)
	{
		if (ready)
			container.add(comp, constraints, index);
		else
			super.addImpl(comp, constraints, index);
	}
	
	/**
	 * Возвращает заголовок.
	 * @return заголовок
	 */
	public String getTitle()
	{
		return header.getText();
	}
	
	/**
	 * Задает заголовок
	 * @param title заголовок
	 */
	public void setTitle(String title)
	{
		if (ready)
			header.setText(title);
	}
	
	/**
	 * Состояние контейнера
	 * @return true если контейнер развернут (видим)
	 */
	public boolean isExpanded()
	{
		return container.isVisible();
	}
	
	/**
	 * Устанавливает сокрытие/раскрытие контейнера.
	 */
	public void toggle()
	{
		// Example: with the title "Filter >>" collapsed, a click shows the container and turns the
		// text into "Filter <<".
		boolean state = !isExpanded();
		String title = header.getText();
		
		container.setVisible(state);
		if (state)
			title = title.replace(open, close);
		else
			title = title.replace(close, open);
		header.setText(title);
		// Relayout goes through the parent so the space of the shown or hidden container is
		// recomputed; this needs the panel to already sit inside a parent.
		getParent().validate();
	}
}
