/*
 * Pins YoutubeUrl.parse to a narrow set of links: accepted ones come back rebuilt as one canonical
 * https URL, and the rest give null. findInText gives an empty string when the text holds no
 * acceptable link.
 */
package com.tormevik.supertubedownloaderx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YoutubeUrlTest {
    @Test
    public void rebuildsAcceptedLinksAsCanonicalUrls() {
        // Outer spaces and a trailing slash after the youtu.be id are tolerated.
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ",
                YoutubeUrl.parse(" https://youtu.be/dQw4w9WgXcQ/ ").url);
        // Host case is ignored, and the m. host and a shorts path give the same watch URL.
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ",
                YoutubeUrl.parse("https://M.YouTube.com/shorts/dQw4w9WgXcQ").url);
        YoutubeUrl.Parsed list = YoutubeUrl.parse("https://www.youtube.com/playlist?list=PLabcdefghij");
        assertEquals("https://www.youtube.com/playlist?list=PLabcdefghij", list.url);
        assertEquals("", list.videoId);
        assertTrue(list.hasPlaylist());
        // A list id that fails its pattern is dropped and the video kept.
        YoutubeUrl.Parsed video = YoutubeUrl.parse("https://www.youtube.com/watch?v=dQw4w9WgXcQ&list=bad");
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", video.url);
        assertFalse(video.hasPlaylist());
    }

    @Test
    public void refusesWhatIsNotAnHttpsYoutubeVideoOrList() {
        // Each link is refused for one reason: http, an explicit port, user info, an unlisted
        // subdomain, an id under 11 characters, a path after the youtu.be id, a watch path with a
        // list but no video, and an overlong link.
        String[] refused = {
            "http://www.youtube.com/watch?v=dQw4w9WgXcQ",
            "https://www.youtube.com:443/watch?v=dQw4w9WgXcQ",
            "https://user@www.youtube.com/watch?v=dQw4w9WgXcQ",
            "https://evil.youtube.com/watch?v=dQw4w9WgXcQ",
            "https://www.youtube.com/watch?v=short",
            "https://youtu.be/dQw4w9WgXcQ/extra",
            "https://www.youtube.com/watch?list=PLabcdefghij",
            "https://www.youtube.com/watch?v=dQw4w9WgXcQ&x=" + "a".repeat(4096),
        };
        for (String link : refused) assertNull(link, YoutubeUrl.parse(link));
        // Both links are refused: vimeo is not YouTube, and the youtu.be id has only 10
        // characters.
        assertEquals("", YoutubeUrl.findInText("mira https://vimeo.com/1 y https://youtu.be/dQw4w9WgXc"));
    }
}
