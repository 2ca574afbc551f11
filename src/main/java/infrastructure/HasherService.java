package infrastructure;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.apache.log4j.Logger;

public class HasherService {

	private String myServerInfo;
	private String myUpperHashBound = "";
	private String myLowerHashBound = "";

	private Logger logger = LoggingManager.CreateEcsLogger(HasherService.class);

	private MessageDigest md5;
	private HexBinaryAdapter adapter;

	private int base = 16;

	public HasherService() throws NoSuchAlgorithmException {
		md5 = MessageDigest.getInstance("MD5");
		adapter = new HexBinaryAdapter();
	}

	public String getHash(String dataToHash) {
		return adapter.marshal(md5.digest(dataToHash.getBytes()));
	}

	/**
	 * Splits the MD5 space into equal ranges and returns each upper bound as lowercase hex, in
	 * ascending order. Example: 2 ranges give 7fff…f (7 followed by 31 f) and ffff…f. Zero ranges
	 * give an empty list.
	 */
	public List<String> getUpperBoundHashRangeSorted(int amountOfRanges) {
		List<String> ranges = new ArrayList<String>();

		if (amountOfRanges == 0) { return ranges; }

		// maximal hash value for md5
		String maxNumber = "ffffffffffffffffffffffffffffffff";
		BigInteger maxValue = new BigInteger(maxNumber, base);

		BigInteger countRanges = new BigInteger(Integer.toHexString(amountOfRanges), base);
		BigInteger rangeSize = maxValue.divide(countRanges);

		BigInteger upperBoundRange = new BigInteger("0", base);
		BigInteger one = new BigInteger(Integer.toHexString(1), base);

		for (int i = 0; i < amountOfRanges; i++) {
			upperBoundRange = upperBoundRange.add(rangeSize);
			ranges.add(upperBoundRange.toString(base));
			upperBoundRange = upperBoundRange.add(one);
		}

		return ranges;
	}

	// compare hashes. Returns -1 if firstHash < secondHash
	// returns 0 if firstHash = secondHash, 1 if firstHash > secondHash
	private int compareHashes(String firstHash, String secondHash) {
		BigInteger firstValue = new BigInteger(firstHash, base);
		BigInteger secondValue = new BigInteger(secondHash, base);

		return firstValue.compareTo(secondValue);
	}

	/**
	 * Uses this server's own bounds set by getHashing, so getHashing must run first. Both bounds
	 * are inclusive here, unlike the three-argument overload.
	 */
	public boolean isHashInRange(String hash) {
		logger.info(String.format("Comparing isHashInRange hash %s low %s high %s", hash, myLowerHashBound, myUpperHashBound));
		if ((compareHashes(hash, myLowerHashBound) >= 0) && compareHashes(hash, myUpperHashBound) <= 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Checks if hash of a give key is in given hash range. The lower bound is inclusive,
	 * the upper bound is exclusive.
	 * 
	 * @param hash
	 * @param lowerBoundHash
	 * @param upperBoundHash
	 * @return
	 */
	public boolean isHashInRange(String hash, String lowerBoundHash, String upperBoundHash) {
		if ((compareHashes(hash, lowerBoundHash) >= 0) && compareHashes(hash, upperBoundHash) < 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * key and value are parallel ';'-separated lists of upper-bound hashes and server infos; value
	 * needs at least as many entries as key. This server's lower bound is the previous key, or "0"
	 * for the first entry, so keys must be listed in ascending order.
	 */
	public Map<String, String> getHashing(String key, String value) {
		Map<String, String> metadata = new LinkedHashMap<String, String>();
		String[] keys = key.split(";");
		String[] values = value.split(";");

		myLowerHashBound = "0";

		for (int i = 0; i < keys.length; i++) {
			metadata.put(keys[i], values[i]);

			if (getMyServerInfo() != null) {
				if (values[i].equals(getMyServerInfo())) {
					myUpperHashBound = keys[i];
					if (i > 0) {
						myLowerHashBound = keys[i - 1];
					}
				}
			}
		}

		return metadata;
	}

	public String getUpperHashBound() {
		return myUpperHashBound;
	}

	public String getLowerHashBound() {
		return myLowerHashBound;
	}

	public String getMyServerInfo() {
		return myServerInfo;
	}

	public void setMyServerInfo(String myServerInfo) {
		this.myServerInfo = myServerInfo;
	}

	/**
	 * Each upper bound becomes the inclusive lower bound of the next range; getHashing keeps the
	 * ranges in the ascending order they are listed in. Returns null when no range holds the key's hash.
	 */
	public String getServerInfo(Map<String, String> metadata, String key) {
		String lowerBoundHash = "0";

		String hashKeyData = getHash(key);

		for (String hashUpperBound : metadata.keySet()) {

			boolean isInRange = isHashInRange(hashKeyData, lowerBoundHash, hashUpperBound);

			lowerBoundHash = hashUpperBound;

			if (isInRange) {
				// return server
				return metadata.get(hashUpperBound);
			}
		}
		
		return null;
	}
}
