package seltevo.billing.server.reports.mobile;

import java.awt.Color;

/**
 * A slice, bar or point of a mobile chart: its title, colour (sent as #rrggbb) and value.
 */
public class Slice
{
	private String title;
	private Color color;
	private double count;

	public Slice(String title, Color color, double count)
	{
		this.title = title;
		this.color = color;
		this.count = count;
	}

	public String getTitle()
	{
		return title;
	}

	public String getColor()
	{
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	public double getCount()
	{
		return count;
	}
}
