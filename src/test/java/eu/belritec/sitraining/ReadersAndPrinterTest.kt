package eu.belritec.sitraining

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import eu.belritec.sitraining.devices.Bsm8Station
import eu.belritec.sitraining.devices.Printer2Device
import eu.belritec.sitraining.devices.ReaderBtDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The readers and the printer through UsbReader, ReaderBt and SportidentPrinter with the device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ReadersAndPrinterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Filled by the listeners, possibly from reader threads, and read by the test after `waitFor`.
     */
    private val cards = mutableListOf<BtCard>()
    private val numbers = mutableListOf<Long>()
    /**
     * Read through the lambda handed to each reader, so a change takes effect for the next card.
     */
    private var numberOnly = false

    // Tuesday: check 10:03, start 10:05, controls 31, 42, 300, finish after 8:29.
    private val si10 = BtCard(8123456, 15, listOf(BtPunch(2, 0, 208_980_000), BtPunch(3, 0, 209_100_000),
        BtPunch(7, 31, 209_166_000), BtPunch(7, 42, 209_268_000), BtPunch(7, 300, 209_400_000), BtPunch(5, 0, 209_609_000)))

    /**
     * Polls for up to 15 s of wall-clock time, idling the main looper and sleeping 20 ms between
     * checks so reader threads can progress; on timeout `check` throws IllegalStateException.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    @Test fun usbStationReadsSi5AndSi10CardsAndCapturesANumberOnly() {
        val station = Bsm8Station.install()
        val usb = UsbReader(context, object : UsbReader.Listener {
            override fun status(message: String) {}
            override fun number(number: Long) { numbers += number }
            override fun card(card: BtCard) { cards += card }
        }) { numberOnly }
        usb.connect()
        station.attach(usb)
        waitFor { usb.isReady }
        // Connecting again replaces the port; the first reader thread must not stop the second.
        usb.connect()
        station.attach(usb)
        waitFor { usb.isReady }
        // SI5 keeps 12-hour times and one code byte.
        val si5 = BtCard(312345, 5, listOf(BtPunch(2, 0, 36_180_000), BtPunch(3, 0, 36_300_000),
            BtPunch(7, 31, 36_366_000), BtPunch(7, 42, 36_468_000), BtPunch(5, 0, 36_809_000)))
        station.insert(si5)
        waitFor { cards.size == 1 }
        station.insert(si10)
        waitFor { cards.size == 2 }
        // Both cards decode equal to what was inserted, in insertion order.
        assertEquals(listOf(si5, si10), cards)

        // The ACK after the SI10 read reaches the station after the card reaches the app.
        waitFor { station.commands.last() == 0x06 }
        numberOnly = true
        // Marks where this card's commands begin, so `drop(before)` keeps only the commands sent
        // for it.
        val before = station.commands.size
        station.insert(si10.copy(number = 1234567))
        // Waits for both the reported number and the station's reply, since they arrive on
        // separate paths.
        waitFor { numbers.isNotEmpty() && station.commands.size > before }
        assertEquals(listOf(1234567L), numbers)
        // Acknowledged, no memory read.
        assertEquals(listOf(0x06), station.commands.drop(before))
        usb.disconnect()
    }

    @Test fun readerBtReadsASegmentedCardAndCapturesANumberOnly() {
        val device = ReaderBtDevice.install().apply { notifySize = 40 }
        val bt = ReaderBt(context, object : ReaderBt.Listener {
            override fun discovered(name: String, address: String) {}
            override fun status(message: String) {}
            override fun number(number: Long) { numbers += number }
            override fun card(card: BtCard) { cards += card }
            override fun diagnostics(message: String) {}
        }) { numberOnly }
        bt.connect(device.device.address)
        waitFor { bt.isReadyForCards() }
        device.insert(si10)
        waitFor { cards.isNotEmpty() }
        assertEquals(listOf(si10), cards)

        numberOnly = true
        // A new card number after removing the old card, read with `numberOnly` set.
        device.remove(); device.insert(si10.copy(number = 8123457))
        waitFor { numbers.isNotEmpty() }
        assertEquals(listOf(8123457L), numbers)
        // One read request in all, for the first card; each card acknowledged.
        val writes = device.writes.map { it.toList() }
        assertEquals(1, writes.count { it == listOf<Byte>(0x02, 0x11, 0, 0) })
        assertEquals(2, writes.count { it == listOf<Byte>(0x10, 0x11, 0x01, 0, 0x01) })
        bt.disconnect()
    }

    /**
     * Native graphics give real bitmap pixels, so the receipt raster and its QR code can be read
     * back from the job.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun receiptIsPrintedAsRasterAndAFailedSendWaitsForRetry() {
        val device = Printer2Device.install()
        val printer = SportidentPrinter(context)
        val link = "https://sample-results.example/training/1"
        val receipt = FreePrintReceipt.from(si10).copy(resultsUrl = link)
        printer.connect(device.device.address)
        printer.print(receipt)
        val job = device.awaitJobs(1).single()
        // The single job must be complete and longer than 238 raster rows.
        assertTrue(job.complete && job.rows > 238)
        assertEquals(link, job.qr())
        // A confirmed print brings the unconfirmed count back to zero.
        waitFor { printer.unconfirmedPrints == 0 }

        device.failing = true
        printer.print(receipt)
        waitFor { !printer.connected }
        // The failed receipt is kept as one unconfirmed print.
        assertEquals(1, printer.unconfirmedPrints)
        device.failing = false
        printer.retryUnconfirmedPrint()
        // The retry resends it, so two complete jobs have now reached the device.
        assertEquals(2, device.awaitJobs(2).count { it.complete })
        waitFor { printer.unconfirmedPrints == 0 }
        printer.close()
    }
}
