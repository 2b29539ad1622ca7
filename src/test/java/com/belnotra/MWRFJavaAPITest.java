/*
 * Runs the example class com.belnotra.MWRFJavaAPI in a child JVM and checks its whole merged
 * output against expected text. The card tests build a 1024-byte card image in a temporary folder
 * and pass its path in READER_CARD. The other two tests pass a missing path or leave the variable
 * unset.
 */
package com.belnotra;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the M1 card example as the README does, on the stand-in reader, with card images made here.
 */
public class MWRFJavaAPITest
{
	private static final String BEGIN = "Begining of running M1 card example.\nopen com\n";
	private static final String END = "End of running M1 card example.\n";
	// Serial bytes 01 02 03 F4, read as a little-endian unsigned number.
	private static final String SNR = "The Card Snr is 4093837825\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A blank card whose trailers hold the transport key, but for key A of sector 1. */
	private String card(byte sector1KeyA) throws Exception
	{
		byte[] image = new byte[1024];
		// Six 0xFF key A bytes, access bytes FF 07 80 69, then six 0xFF key B bytes: the usual
		// MIFARE Classic transport trailer.
		byte[] trailer = {-1, -1, -1, -1, -1, -1, -1, 0x07, (byte)0x80, 0x69, -1, -1, -1, -1, -1, -1};
		for(int sector = 0; sector < 16; sector++)
		{
			// Each sector's trailer is its fourth block, so sector 1 lands at block 7, byte offset
			// 112.
			System.arraycopy(trailer, 0, image, (sector * 4 + 3) * 16, 16);
		}
		image[0] = 0x01;
		image[1] = 0x02;
		image[2] = 0x03;
		image[3] = (byte)0xF4;
		// Overwrites bytes 112 to 117 only: sector 1 key A, which guards blocks 4 to 6 used by the
		// example.
		Arrays.fill(image, 7 * 16, 7 * 16 + 6, sector1KeyA);
		File file = folder.newFile();
		Files.write(file.toPath(), image);
		return file.getPath();
	}

	private String run(String card) throws Exception
	{
		// Paths are relative to the working directory, so compiled classes and the native library
		// must already sit under target.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-Djava.library.path=target", "-cp", "target/classes", "com.belnotra.MWRFJavaAPI");
		// Merging stderr lets error messages take part in the comparison.
		pb.redirectErrorStream(true);
		// Removing an inherited value makes the null case truly run without a card path.
		pb.environment().remove("READER_CARD");
		if(card != null)
		{
			pb.environment().put("READER_CARD", card);
		}
		Process process = pb.start();
		// Output is drained before waitFor so a full pipe cannot stall the child; the exit code is
		// never checked.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}

	@Test
	public void blankCardRunsTheWholeExample() throws Exception
	{
		assertEquals(BEGIN + SNR
			+ "Key authentication was passed.\n"
			+ "1234567890123456 was written into 4 block.\n"
			+ "The data from 4 block are 1234567890123456\n"
			+ "12345678901234567890123456789012 was written into 5 block.\n"
			+ "The data from 5 block are 12345678901234567890123456789012\n"
			+ "The data of block 6 is 1000\n"
			+ "After adding 100,the data of block 6 is 1100\n"
			+ "After decrementing 50,the data of block 6 is 1050\n" + END,
			run(card((byte)0xFF)));
	}

	@Test
	public void otherKeyFailsAuthenticationAndEveryBlock() throws Exception
	{
		assertEquals(BEGIN + SNR + "Key authentication was fail.\nFail to set the value of block 6.\n" + END,
			run(card((byte)0x00)));
	}

	@Test
	public void noCardSkipsTheCardSteps() throws Exception
	{
		assertEquals(BEGIN + END, run(folder.getRoot() + "/missing.mfd"));
	}

	@Test
	public void noReaderStopsBeforeTheEnd() throws Exception
	{
		// Without READER_CARD the expected text ends after the device id message, with no END
		// line.
		assertEquals(BEGIN + "\nCann't get device id.\n", run(null));
	}
}
