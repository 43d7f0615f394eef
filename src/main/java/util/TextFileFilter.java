package util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and .txt or .csv files, whatever the case of the
 * extension.
 */
public class TextFileFilter extends FileFilter
{
	private String description;

	public TextFileFilter(String description)
	{
		this.description = description;
	}

	@Override
	public boolean accept(File file)
	{
		// Folders are accepted so the chooser can move through them.
		if (file.isDirectory())
			return true;
		// Lowercased, so that ".CSV" and ".Txt" also match.
		String name = file.getName().toLowerCase();
		return name.endsWith(".txt") || name.endsWith(".csv");
	}

	@Override
	public String getDescription()
	{
		return description;
	}
}
