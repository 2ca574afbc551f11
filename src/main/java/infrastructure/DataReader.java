package infrastructure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a text file once, as its lines or as its lines split on a separator.
 */
public class DataReader {

	private List<String> lines;
	private String separator;

	public DataReader(String fileName, String separator) throws IOException {
		this.lines = Files.readAllLines(Paths.get(fileName));
		this.separator = separator;
	}

	public List<String> getDataByLines() {
		return lines;
	}

	public List<String[]> getData() {
		List<String[]> data = new ArrayList<String[]>();
		for (String line : lines)
			data.add(line.split(separator));
		return data;
	}
}
