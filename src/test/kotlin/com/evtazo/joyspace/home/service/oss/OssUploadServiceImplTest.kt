/*
 * Uploads a 2.5 MB photo of random bytes through OssUploadServiceImpl to the bucket named in the
 * call, on the endpoint of an OssStandIn. It checks that the stored object matches the file byte
 * for byte, then downloads it back with checkpoints into a new folder and compares again. The
 * OSSProperties built here are handed to the service and set its part size, task count and
 * checkpoint folder.
 */
package com.evtazo.joyspace.home.service.oss

import com.evtazo.joyspace.home.config.oss.properties.OSSProperties
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.Mockito.mock
import org.springframework.context.ApplicationEventPublisher
import stubs.server.OssStandIn
import java.io.File
import kotlin.random.Random

class OssUploadServiceImplTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `an AI photo uploaded in parts to the bucket the code names lands in OSS and downloads back by ranges`() {
        OssStandIn(dir.resolve("oss").toPath(), 0).use { oss ->
            // the OSS settings of application.yml; the endpoint and keys come as in the login reply
            val props = OSSProperties().apply {
                endpoint = oss.endpoint()
                region = "cn-huhehaote"
                bucketName = "joyspace-order-files-huhehaote"
                // Checkpoint files go under the temp dir, so they vanish with it and never carry
                // over between runs.
                checkpointDir = dir.resolve("checkpoint").path
                connectionTimeout = 10000
                socketTimeout = 30000
                maxFileSize = 104857600
                allowedFileTypes = listOf("jpg", "jpeg", "png", "bmp")
                // At 10485760 bytes the small-file threshold is above the photo's 2,500,000, so
                // the photo falls under the small-file part size and task count below.
                smallFileThreshold = 10485760
                smallFilePartSize = 1048576
                smallFileTaskNum = 2
            }
            val service = OssUploadServiceImpl(props, mock(ApplicationEventPublisher::class.java))
            service.updateAccessKey("standin-key-id", "standin-key-secret")
            // 2.5 MB: three parts of 1 MB, sent by two threads
            val photo = dir.resolve("photo.jpg").apply { writeBytes(Random(7).nextBytes(2_500_000)) }

            // as AiBlindMainController does
            assertThat(service.uploadLocalFileByBucketname(photo.path, "handle_photo/abc/photo.jpg",
                    "joyspace-order-files-huhehaote", false)).isTrue()
            assertThat(oss.find("joyspace-order-files-huhehaote", "handle_photo/abc/photo.jpg")).hasSameBinaryContentAs(photo.toPath())

            val back = dir.resolve("back/photo.jpg")
            // The back folder is not created here, so the download has to make it itself.
            assertThat(service.downloadFileWithCheckpoint("handle_photo/abc/photo.jpg", back.path)).isTrue()
            assertThat(back).hasSameBinaryContentAs(photo)
        }
    }
}
