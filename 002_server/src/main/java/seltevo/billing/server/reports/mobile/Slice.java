package seltevo.billing.server.reports.mobile;

import java.awt.Color;

/**
 * One slice of a pie chart or one bar of a histogram: title, colour (as #rrggbb) and value.
 */
public class Slice
{
	private String title;
	private String color;
	private double count;
	
	public Slice(String title, Color color, double count)
	{
		this.title = title;
		// Lowercase #rrggbb with alpha dropped: Color(255, 128, 0) gives #ff8000.
		this.color = String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
		this.count = count;
	}
	
	public String getTitle()
	{
		return title;
	}
	public String getColor()
	{
		return color;
	}
	public double getCount()
	{
		return count;
	}
}
