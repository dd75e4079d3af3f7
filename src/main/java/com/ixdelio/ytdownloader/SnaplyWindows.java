/*
 * A Swing window takes a pasted link, lists the video qualities and audio-only formats it offers,
 * and downloads the chosen one into a save folder. Fetching runs on a background thread: links
 * that NewPipe extractor handles become per-height video options and per-format audio options,
 * filtered by the chosen audio track, while the listed social sites go through
 * GenericVideoExtractor, which yields direct URLs. Downloads run on another thread through
 * FastDownloader and report into atomic counters, which a half-second Swing timer renders. A
 * video-only choice fetches its video and audio parts in parallel into a temp folder, merges them
 * with an ffmpeg process, and saves the parts separately if the merge fails. Option lists and list
 * models change only inside invokeLater, while the title, duration, audio streams and track fields
 * are written on worker threads and read later by the UI.
 */
package com.ixdelio.ytdownloader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class SnaplyWindows {

    /**
     * Dark theme palette shared by the panels and lists; BTN fills styled buttons, and DIM colours
     * secondary labels such as status, folder, language and the disclaimer.
     */
    private static final Color BG = new Color(11, 18, 32);
    private static final Color CARD = new Color(22, 35, 63);
    private static final Color CYAN = new Color(0, 191, 255);
    private static final Color BTN = new Color(0, 153, 255);
    private static final Color WHITE = Color.WHITE;
    private static final Color DIM = new Color(0x9FB3D9);

    /**
     * Text set through this helper shares one font family, so only the style and point size vary
     * between components.
     */
    private static Font font(int style, int size) {
        return new Font("Segoe UI", style, size);
    }

    /**
     * One entry of the video list, kept at the same index as its label in videoModel. YouTube
     * results set vs, and merged tells whether a separate audio part must be downloaded and muxed.
     * Generic results set only genericUrl and leave vs null. suffix becomes the file extension,
     * and height is the row's resolution key.
     */
    private static class VideoOpt {
        String label;
        VideoStream vs;
        String genericUrl;
        boolean merged;
        int height;
        String suffix;
    }

    /**
     * One entry of the audio list, kept at the same index as its label in audioModel;
     * downloadAudio uses as when present and falls back to genericUrl.
     */
    private static class AudioOpt {
        String label;
        AudioStream as;
        String genericUrl;
        String suffix;
    }

    private JFrame frame;
    private JTextField linkField;
    private JButton fetchBtn;
    private JLabel titleLabel;
    private JComboBox<String> langBox;
    private JLabel langLabel;

    private DefaultListModel<String> videoModel;
    private JList<String> videoList;
    private DefaultListModel<String> audioModel;
    private JList<String> audioList;

    private JButton downloadBtn, pauseBtn, cancelBtn, folderBtn, openFolderBtn;
    private JProgressBar progress;
    private JLabel statusLabel, folderLabel;

    /**
     * These are index-aligned with videoModel and audioModel, because the selected list index is
     * used to read them directly. That is why each is replaced only inside invokeLater, together
     * with its model.
     */
    private final List<VideoOpt> videoOpts = new ArrayList<>();
    private final List<AudioOpt> audioOpts = new ArrayList<>();

    /**
     * All audio streams of the last YouTube fetch; both the audio list and the audio part chosen
     * for a merged video are derived from it.
     */
    private List<AudioStream> ytAudios = new ArrayList<>();
    /**
     * trackIds and trackNames are index-aligned with the langBox items, one per distinct audio
     * track in first-seen order. selectedTrackId filters ytAudios, and null keeps every stream.
     */
    private final List<String> trackIds = new ArrayList<>();
    private final List<String> trackNames = new ArrayList<>();
    private String selectedTrackId;

    /**
     * Title of the last fetch, sanitized into the base name of every output file.
     */
    private String videoTitle = "";
    /**
     * Used only for size estimates; a zero duration turns the estimates off.
     */
    private long videoDurationSec = 0;
    /**
     * Label returned by detectPlatform; generic results use it to build a fallback title.
     */
    private String platform = "";
    private File saveFolder;

    /**
     * busy is written by setBusy from both the UI and worker threads. mergeProcess holds the
     * running ffmpeg process so that onCancel, on the UI thread, can destroy it.
     */
    private volatile boolean busy = false;
    private volatile Process mergeProcess;

    private Timer uiTimer;
    /**
     * Static, so NewPipe.init runs only once per process, on the first YouTube-style fetch.
     */
    private static boolean newPipeReady = false;

    /**
     * Installs an accept-all cookie manager unless a default handler already exists, so HTTP
     * connections that consult the default CookieHandler keep cookies between requests. It then
     * builds the window on the EDT.
     */
    public static void main(String[] args) {
        try {
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            }
        } catch (Throwable ignored) {
        }
        // A blank or missing first argument becomes null, so createAndShow skips the automatic
        // fetch.
        final String launchUrl = (args != null && args.length > 0 && args[0] != null && !args[0].trim().isEmpty())
                ? args[0].trim() : null;
        SwingUtilities.invokeLater(() -> new SnaplyWindows().createAndShow(launchUrl));
    }

    /**
     * Runs on the EDT. It builds three stacked regions: the link row on top; the title, language
     * row and both lists in the middle; and progress, status, action buttons, folder controls and
     * the disclaimer at the bottom.
     */
    private void createAndShow(String launchUrl) {
        // The default save folder is Downloads/Snaply under the user's home. The result of mkdirs
        // is ignored, so a failure only shows up when a download writes there.
        saveFolder = new File(System.getProperty("user.home") + File.separator + "Downloads" + File.separator + "Snaply");
        saveFolder.mkdirs();

        frame = new JFrame("Snaply 1.1 — Media Downloader");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(600, 700);
        frame.setMinimumSize(new Dimension(520, 600));
        // The icon is optional; if the resource is missing or fails to load, the frame keeps its
        // default icon.
        try {
            URL logoUrl = SnaplyWindows.class.getResource("/logo.png");
            if (logoUrl != null) {
                frame.setIconImage(new ImageIcon(logoUrl).getImage());
            }
        } catch (Throwable ignored) {
        }
        frame.getContentPane().setBackground(BG);
        frame.setLayout(new BorderLayout(10, 10));

        JPanel top = new JPanel(new BorderLayout(8, 8));
        top.setBackground(BG);
        top.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));

        JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        head.setBackground(BG);
        ImageIcon logo48 = loadLogoIcon(48);
        if (logo48 != null) {
            head.add(new JLabel(logo48));
        }
        JLabel subtitle = new JLabel("Snaply 1.1  •  Save It. Keep It.");
        subtitle.setFont(font(Font.BOLD, 20));
        subtitle.setForeground(CYAN);
        head.add(subtitle);
        top.add(head, BorderLayout.NORTH);

        linkField = new JTextField();
        linkField.setBackground(WHITE);
        linkField.setForeground(new Color(11, 18, 32));
        linkField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0x2A4A7F), 1),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        linkField.setFont(font(Font.PLAIN, 14));

        fetchBtn = new JButton("Fetch Video");
        styleButton(fetchBtn);
        fetchBtn.addActionListener(e -> onFetch());

        JPanel urlRow = new JPanel(new BorderLayout(8, 8));
        urlRow.setBackground(BG);
        urlRow.add(linkField, BorderLayout.CENTER);
        urlRow.add(fetchBtn, BorderLayout.EAST);
        top.add(urlRow, BorderLayout.SOUTH);
        frame.add(top, BorderLayout.NORTH);

        // A single column of equal-height rows, so each heading, the language row and each list
        // scroll pane get the same height.
        JPanel center = new JPanel(new GridLayout(0, 1, 8, 8));
        center.setBackground(BG);
        center.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));

        titleLabel = new JLabel("Paste a link and click 'Fetch Video'.");
        titleLabel.setForeground(WHITE);
        titleLabel.setFont(font(Font.BOLD, 14));
        center.add(titleLabel);

        JPanel langRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        langRow.setBackground(BG);
        langLabel = new JLabel("Language:");
        langLabel.setForeground(DIM);
        langBox = new JComboBox<>();
        langBox.addActionListener(e -> onLanguageChanged());
        langRow.add(langLabel);
        langRow.add(langBox);
        // Hidden until a YouTube fetch finds more than one audio track.
        langRow.setVisible(false);
        center.add(langRow);

        JLabel vq = new JLabel("Video Quality");
        vq.setForeground(CYAN);
        vq.setFont(font(Font.BOLD, 14));
        center.add(vq);

        videoModel = new DefaultListModel<>();
        videoList = new JList<>(videoModel);
        videoList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        videoList.setBackground(CARD);
        videoList.setForeground(WHITE);
        videoList.setFont(font(Font.PLAIN, 13));
        center.add(new JScrollPane(videoList));

        JLabel aq = new JLabel("Audio Only (Music)");
        aq.setForeground(CYAN);
        aq.setFont(font(Font.BOLD, 14));
        center.add(aq);

        audioModel = new DefaultListModel<>();
        audioList = new JList<>(audioModel);
        audioList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        audioList.setBackground(CARD);
        audioList.setForeground(WHITE);
        audioList.setFont(font(Font.PLAIN, 13));
        center.add(new JScrollPane(audioList));

        frame.add(center, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new GridLayout(0, 1, 8, 8));
        bottom.setBackground(BG);
        bottom.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 12));

        progress = new JProgressBar(0, 100);
        progress.setStringPainted(true);
        progress.setForeground(CYAN);
        progress.setBackground(CARD);
        bottom.add(progress);

        statusLabel = new JLabel(" ");
        statusLabel.setForeground(DIM);
        bottom.add(statusLabel);

        JPanel actionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        actionRow.setBackground(BG);

        downloadBtn = new JButton("Download");
        styleButton(downloadBtn);
        downloadBtn.addActionListener(e -> onDownload());

        pauseBtn = new JButton("Pause");
        styleButton(pauseBtn);
        pauseBtn.setEnabled(false);
        pauseBtn.addActionListener(e -> onPauseToggle());

        cancelBtn = new JButton("Cancel");
        styleButton(cancelBtn);
        cancelBtn.setEnabled(false);
        cancelBtn.addActionListener(e -> onCancel());

        actionRow.add(downloadBtn);
        actionRow.add(pauseBtn);
        actionRow.add(cancelBtn);
        bottom.add(actionRow);

        JPanel folderRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        folderRow.setBackground(BG);

        folderLabel = new JLabel("Folder: " + saveFolder.getAbsolutePath());
        folderLabel.setForeground(DIM);

        folderBtn = new JButton("Change Folder");
        styleButton(folderBtn);
        folderBtn.addActionListener(e -> onChangeFolder());

        openFolderBtn = new JButton("Open Folder");
        styleButton(openFolderBtn);
        openFolderBtn.addActionListener(e -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(saveFolder);
                }
            } catch (Throwable ignored) {
            }
        });

        folderRow.add(folderLabel);
        folderRow.add(folderBtn);
        folderRow.add(openFolderBtn);
        bottom.add(folderRow);

        JLabel disclaimer = new JLabel("Only public videos can be downloaded. Please download only your own videos or videos you have permission for.");
        disclaimer.setForeground(DIM);
        bottom.add(disclaimer);

        frame.add(bottom, BorderLayout.SOUTH);

        // The two lists act as one exclusive choice: selecting a row in one clears the other.
        // onDownload relies on this to decide between a video and an audio download.
        videoList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && videoList.getSelectedIndex() >= 0) {
                audioList.clearSelection();
            }
        });
        audioList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && audioList.getSelectedIndex() >= 0) {
                videoList.clearSelection();
            }
        });

        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // A link passed on the command line is fetched straight away, once the frame is visible.
        if (launchUrl != null) {
            linkField.setText(launchUrl);
            onFetch();
        }

        // When the snaply.smokeTest system property is set, the app prints a marker and exits
        // after three seconds, so a launch can be checked without interaction.
        if (System.getProperty("snaply.smokeTest") != null) {
            new Timer(3000, e -> {
                System.out.println("SMOKE OK");
                System.exit(0);
            }).start();
        }
    }

    /**
     * Returns the bundled logo scaled to a square of size pixels. It returns null on any failure,
     * and callers then simply leave the image out.
     */
    private static ImageIcon loadLogoIcon(int size) {
        try {
            URL logoUrl = SnaplyWindows.class.getResource("/logo.png");
            if (logoUrl == null) {
                return null;
            }
            Image image = new ImageIcon(logoUrl).getImage();
            if (image == null) {
                return null;
            }
            return new ImageIcon(image.getScaledInstance(size, size, Image.SCALE_SMOOTH));
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Applied to every action button so they share the fill, text colour, font and padding; the
     * focus ring is turned off.
     */
    private void styleButton(JButton b) {
        b.setBackground(BTN);
        b.setForeground(WHITE);
        b.setFont(font(Font.BOLD, 13));
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
    }

    /**
     * Can be called from any thread, because the label update is queued onto the EDT.
     */
    private void setStatus(String s) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(s));
    }

    /**
     * The flag changes at once, but the buttons change later on the EDT. Fetch and Download are
     * enabled exactly when Pause and Cancel are not.
     */
    private void setBusy(boolean b) {
        busy = b;
        SwingUtilities.invokeLater(() -> {
            fetchBtn.setEnabled(!b);
            downloadBtn.setEnabled(!b);
            pauseBtn.setEnabled(b);
            cancelBtn.setEnabled(b);
        });
    }

    /**
     * Reads the link on the EDT and returns quickly. The network work runs on the snaply-fetch
     * thread, and the busy state blocks a second fetch or a download until it finishes.
     */
    private void onFetch() {
        String url = linkField.getText() == null ? "" : linkField.getText().trim();
        if (url.isEmpty()) {
            setStatus("Paste a video link first.");
            return;
        }
        setBusy(true);
        // Pause and Cancel act on downloads only, so they stay off while a fetch runs.
        SwingUtilities.invokeLater(() -> {
            pauseBtn.setEnabled(false);
            cancelBtn.setEnabled(false);
        });
        setStatus("Fetching...");
        // The bar stays indeterminate during the fetch because no byte counts exist yet.
        SwingUtilities.invokeLater(() -> progress.setIndeterminate(true));

        new Thread(() -> {
            try {
                // Chooses a route by the label detectPlatform returns: YouTube goes through
                // NewPipe, the three listed social sites go through the generic extractor, and
                // anything else tries NewPipe and falls back to the generic extractor when NewPipe
                // throws.
                platform = GenericVideoExtractor.detectPlatform(url);
                if ("YouTube".equals(platform)) {
                    fetchYouTube(url);
                } else if ("Facebook".equals(platform) || "TikTok".equals(platform) || "Instagram".equals(platform)) {
                    fetchGeneric(url);
                } else {
                    // Unknown platform: try NewPipe first, then the generic extractor
                    try {
                        fetchYouTube(url);
                    } catch (Throwable t) {
                        fetchGeneric(url);
                    }
                }
                // The fetch methods post their list updates with invokeLater before this block is
                // queued. Because the EDT runs tasks in order, the emptiness check here already
                // sees the new option lists.
                SwingUtilities.invokeLater(() -> {
                    progress.setIndeterminate(false);
                    progress.setValue(0);
                    if (videoOpts.isEmpty() && audioOpts.isEmpty()) {
                        setStatus("Failed. Please try again.");
                    } else {
                        setStatus("Select a quality, then click 'Download'.");
                    }
                });
            } catch (Throwable t) {
                SwingUtilities.invokeLater(() -> {
                    progress.setIndeterminate(false);
                    setStatus("Failed. Please try again.");
                });
            } finally {
                // Runs on every path, so Fetch and Download are enabled again even after an error.
                setBusy(false);
            }
        }, "snaply-fetch").start();
    }

    /**
     * Resolves the service for the URL, loads the stream info, and records the title, duration and
     * audio streams. It then groups the audio into distinct tracks, posts the language row update,
     * and builds both option lists. It throws when NewPipe cannot handle the URL, and onFetch uses
     * that throw to fall back for unknown platforms.
     */
    private void fetchYouTube(String url) throws Exception {
        if (!newPipeReady) {
            NewPipe.init(new SimpleDownloader());
            newPipeReady = true;
        }
        StreamingService svc = NewPipe.getServiceByUrl(url);
        StreamInfo si = StreamInfo.getInfo(svc, url);

        videoTitle = si.getName() != null ? si.getName() : "";
        videoDurationSec = si.getDuration();

        // A fresh copy for each fetch, so the later filtering and picking work only on this
        // fetch's streams.
        ytAudios = si.getAudioStreams() != null ? new ArrayList<>(si.getAudioStreams()) : new ArrayList<>();

        trackIds.clear();
        trackNames.clear();
        // The LinkedHashMap keeps the first-seen order of the track ids and the first name seen
        // for each; a blank name falls back to the id. Example: streams with ids en, en, de give
        // trackIds [en, de].
        Map<String, String> unique = new LinkedHashMap<>();
        for (AudioStream a : ytAudios) {
            String id = trackIdOf(a);
            if (!unique.containsKey(id)) {
                unique.put(id, trackNameOf(a));
            }
        }
        for (Map.Entry<String, String> e : unique.entrySet()) {
            trackIds.add(e.getKey());
            String nm = e.getValue();
            trackNames.add(nm != null && !nm.isEmpty() ? nm : e.getKey());
        }
        // The first track is preselected, matching langBox index 0 below.
        selectedTrackId = trackIds.isEmpty() ? null : trackIds.get(0);

        SwingUtilities.invokeLater(() -> {
            titleLabel.setText(videoTitle.isEmpty() ? "YouTube video" : videoTitle);
            // The language row is reached as the combo box's parent. It is shown only when there
            // are at least two tracks to choose between.
            JPanel langRow = (JPanel) langBox.getParent();
            langRow.setVisible(trackIds.size() > 1);
            langBox.removeAllItems();
            for (String nm : trackNames) {
                langBox.addItem(nm);
            }
            if (!trackIds.isEmpty()) {
                // Adding and selecting items fires onLanguageChanged, which sets the same first
                // track id and rebuilds the audio list again, this time on the EDT.
                langBox.setSelectedIndex(0);
            }
            langRow.revalidate();
        });

        buildYouTubeOptions(si);
    }

    /**
     * Keeps one stream per height and emits one option per height, highest first. At a height that
     * has both a progressive stream and a video-only stream, the video-only one is used only when
     * isBetterVideo prefers it. The option is then marked merged, and its size estimate adds the
     * audio bitrate.
     */
    private void buildYouTubeOptions(StreamInfo si) {
        // Audio used for size estimates: prefer m4a, then highest bitrate
        AudioStream anyAudio = null;
        for (AudioStream x : ytAudios) {
            if (anyAudio == null) {
                anyAudio = x;
            } else {
                boolean xm = "m4a".equals(suffixOf(x));
                boolean am = "m4a".equals(suffixOf(anyAudio));
                // m4a beats any other suffix whatever the bitrate; within the same kind, the
                // higher bitrate wins. Example: webm at 160 kbps against m4a at 128 kbps picks the
                // m4a stream.
                if (xm != am) {
                    if (xm) {
                        anyAudio = x;
                    }
                } else if (bitrateOf(x) > bitrateOf(anyAudio)) {
                    anyAudio = x;
                }
            }
        }

        // TreeMaps keyed by pixel height: prog holds streams that carry sound, and vonly holds
        // video-only streams. Each keeps the best stream per height according to isBetterVideo.
        Map<Integer, VideoStream> prog = new TreeMap<>();
        Map<Integer, VideoStream> vonly = new TreeMap<>();

        List<VideoStream> all = new ArrayList<>();
        if (si.getVideoStreams() != null) all.addAll(si.getVideoStreams());
        if (si.getVideoOnlyStreams() != null) all.addAll(si.getVideoOnlyStreams());

        for (VideoStream v : all) {
            // A stream without a known height cannot be placed in the quality list, so it is
            // dropped.
            if (v.getHeight() <= 0) continue;
            Map<Integer, VideoStream> bucket = v.isVideoOnly() ? vonly : prog;
            VideoStream cur = bucket.get(v.getHeight());
            if (cur == null || isBetterVideo(v, cur)) {
                bucket.put(v.getHeight(), v);
            }
        }

        List<Integer> heights = new ArrayList<>();
        heights.addAll(prog.keySet());
        heights.addAll(vonly.keySet());
        // Heights from both maps, sorted in descending order. A height present in both maps
        // appears twice, and the seen set below keeps only the first.
        heights.sort((a, b) -> Integer.compare(b, a));

        Set<Integer> seen = new HashSet<>();
        List<VideoOpt> opts = new ArrayList<>();
        for (int h : heights) {
            if (!seen.add(h)) continue;
            VideoOpt o = new VideoOpt();
            o.height = h;
            // Example: at 1080p, with a 30 fps progressive stream and a 60 fps video-only one,
            // isBetterVideo picks the video-only stream and the option is merged. At equal fps it
            // favours the stream with sound, so a video-only stream is used only for higher fps or
            // when no progressive stream exists.
            if (prog.containsKey(h) && vonly.containsKey(h) && isBetterVideo(vonly.get(h), prog.get(h))) {
                VideoStream v = vonly.get(h);
                o.vs = v;
                o.merged = true;
                o.suffix = suffixOf(v);
                // Audio bitrate is in kbps, so multiplying by 1000 gives bits per second to add to
                // the video bitrate. Example: 2,500,000 bps of video plus 128 kbps of audio over
                // 600 s estimates 197,100,000 bytes, shown as ~188 MB.
                int ab = anyAudio != null ? bitrateOf(anyAudio) * 1000 : 0;
                o.label = "▶  " + h + "p (" + o.suffix.toUpperCase() + ") • with sound (merged)"
                        + sizePart(estimateBytes(v.getBitrate() + ab, videoDurationSec)) + fpsPart(v);
            } else if (prog.containsKey(h)) {
                VideoStream v = prog.get(h);
                o.vs = v;
                o.merged = false;
                o.suffix = suffixOf(v);
                o.label = "▶  " + h + "p (" + o.suffix.toUpperCase() + ") • with sound"
                        + sizePart(estimateBytes(v.getBitrate(), videoDurationSec)) + fpsPart(v);
            } else {
                VideoStream v = vonly.get(h);
                o.vs = v;
                o.merged = true;
                o.suffix = suffixOf(v);
                int ab = anyAudio != null ? bitrateOf(anyAudio) * 1000 : 0;
                o.label = "▶  " + h + "p (" + o.suffix.toUpperCase() + ") • with sound (merged)"
                        + sizePart(estimateBytes(v.getBitrate() + ab, videoDurationSec)) + fpsPart(v);
            }
            opts.add(o);
        }

        // Rebuilt here with the current track selection; its invokeLater is queued before the
        // video list update below.
        rebuildAudioList();

        // The options and the model are swapped together on the EDT so their indexes stay aligned,
        // and the first (highest) quality is preselected.
        SwingUtilities.invokeLater(() -> {
            videoOpts.clear();
            videoOpts.addAll(opts);
            videoModel.clear();
            for (VideoOpt o : opts) {
                videoModel.addElement(o.label);
            }
            if (!opts.isEmpty()) videoList.setSelectedIndex(0);
        });
    }

    /**
     * Filters to the selected track, sorts by bitrate in descending order, and keeps the first
     * stream per suffix, so each format appears once at its best bitrate. Example: webm 160, m4a
     * 128 and webm 70 give the rows webm 160 and m4a 128. At most four formats are listed.
     */
    private void rebuildAudioList() {
        List<AudioStream> tracked = new ArrayList<>();
        for (AudioStream a : ytAudios) {
            // A null selectedTrackId keeps every stream.
            if (selectedTrackId != null && !selectedTrackId.equals(trackIdOf(a))) continue;
            tracked.add(a);
        }
        tracked.sort((a, b) -> Integer.compare(bitrateOf(b), bitrateOf(a)));

        Map<String, AudioStream> bestPerType = new LinkedHashMap<>();
        for (AudioStream a : tracked) {
            String s = suffixOf(a);
            if (!bestPerType.containsKey(s)) {
                bestPerType.put(s, a);
            }
        }

        List<AudioOpt> opts = new ArrayList<>();
        int idx = 0;
        for (AudioStream a : bestPerType.values()) {
            // The post-increment lets indexes 0 to 3 through, so at most four rows are added.
            if (idx++ >= 4) break;
            AudioOpt o = new AudioOpt();
            o.as = a;
            o.suffix = suffixOf(a);
            // A bitrate of 0 means unknown. That row is labelled Best, and its size estimate comes
            // out empty.
            String br = bitrateOf(a) > 0 ? (bitrateOf(a) + " kbps") : "Best";
            // The track name is appended only when there is more than one track to tell apart.
            String tn = trackIds.size() > 1 ? " • " + trackNameOf(a) : "";
            o.label = "♪  Audio " + br + " (" + o.suffix.toUpperCase() + ")" + tn
                    + sizePart(estimateBytes(bitrateOf(a) * 1000, videoDurationSec));
            opts.add(o);
        }

        SwingUtilities.invokeLater(() -> {
            audioOpts.clear();
            audioOpts.addAll(opts);
            audioModel.clear();
            for (AudioOpt o : opts) {
                audioModel.addElement(o.label);
            }
        });
    }

    /**
     * Fires on the EDT for every combo change, including those made while the combo is refilled.
     * An index outside trackIds, such as -1 after removeAllItems, is ignored.
     */
    private void onLanguageChanged() {
        int idx = langBox.getSelectedIndex();
        if (idx < 0 || idx >= trackIds.size()) return;
        selectedTrackId = trackIds.get(idx);
        rebuildAudioList();
    }

    /**
     * Turns each extracted option into a non-merged VideoOpt holding a direct URL. When
     * headContentLength returns a positive size, that size is appended to the label, with one such
     * call per option on the fetch thread. The audio list is emptied, because generic results
     * offer no audio-only rows.
     */
    private void fetchGeneric(String url) throws Exception {
        GenericVideoExtractor.GenericVideo gv = GenericVideoExtractor.extract(url);
        videoTitle = gv.title != null ? gv.title : "";

        List<VideoOpt> opts = new ArrayList<>();
        for (GenericVideoExtractor.GenericOption go : gv.options) {
            VideoOpt o = new VideoOpt();
            o.genericUrl = go.url;
            o.merged = false;
            // With no suffix from the extractor, the file is saved as mp4.
            o.suffix = go.suffix != null ? go.suffix : "mp4";
            // A failed or unknown length leaves 0, and the label then shows no size.
            long cl = 0;
            try {
                cl = GenericVideoExtractor.headContentLength(go.url);
            } catch (Throwable ignored) {
            }
            o.label = "▶  " + go.label + (cl > 0 ? " • " + fmtSize(cl) : "");
            opts.add(o);
        }

        SwingUtilities.invokeLater(() -> {
            // Without a title, the platform label gives a fallback such as TikTok video; the
            // language row is hidden because there are no tracks to choose from.
            titleLabel.setText(videoTitle.isEmpty() ? platform + " video" : videoTitle);
            ((JPanel) langBox.getParent()).setVisible(false);
            videoOpts.clear();
            videoOpts.addAll(opts);
            videoModel.clear();
            for (VideoOpt o : opts) {
                videoModel.addElement(o.label);
            }
            if (!opts.isEmpty()) videoList.setSelectedIndex(0);

            audioOpts.clear();
            audioModel.clear();
        });
    }

    /**
     * Switches to the system look and feel while the chooser is open, so the dialog is drawn with
     * it. The previous look and feel is restored in finally, even if the dialog throws.
     */
    private void onChangeFolder() {
        LookAndFeel old = UIManager.getLookAndFeel();
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable ignored) {
        }
        try {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setDialogTitle("Choose a save folder");
            if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                // saveFolder changes only when the user approves a choice; otherwise the current
                // folder stays.
                saveFolder = fc.getSelectedFile();
                saveFolder.mkdirs();
                folderLabel.setText("Folder: " + saveFolder.getAbsolutePath());
            }
        } finally {
            try {
                if (old != null) {
                    UIManager.setLookAndFeel(old);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Toggles FastDownloader.paused, and resuming also clears cancelled. The button text follows
     * the state, and onDownload resets it to Pause.
     */
    private void onPauseToggle() {
        if (FastDownloader.paused) {
            FastDownloader.paused = false;
            FastDownloader.cancelled = false;
            pauseBtn.setText("Pause");
            setStatus("Downloading...");
        } else {
            FastDownloader.paused = true;
            pauseBtn.setText("Resume");
            setStatus("Download paused");
        }
    }

    /**
     * Sets cancelled and clears paused, and destroys a running merge process. The download thread
     * then reports Cancelled once its work returns.
     */
    private void onCancel() {
        FastDownloader.cancelled = true;
        FastDownloader.paused = false;
        try {
            if (mergeProcess != null) mergeProcess.destroy();
        } catch (Throwable ignored) {
        }
        setStatus("Cancelled.");
    }

    /**
     * Progress counters written by the download callbacks and read by the UI timer. The A set
     * serves a single file or the video part, and the B set serves the audio part of a merged
     * download. Each holds bytes done, total bytes and speed, and the timer sums the pairs.
     */
    private final AtomicLong dlA = new AtomicLong(0);
    private final AtomicLong totA = new AtomicLong(0);
    private final AtomicLong spA = new AtomicLong(0);
    private final AtomicLong dlB = new AtomicLong(0);
    private final AtomicLong totB = new AtomicLong(0);
    private final AtomicLong spB = new AtomicLong(0);

    /**
     * The timer repaints progress only while this is downloading. downloadVideo sets it to merging
     * so the timer stops overwriting the indeterminate bar.
     */
    private volatile String stage = "downloading";

    private void onDownload() {
        int vi = videoList.getSelectedIndex();
        int ai = audioList.getSelectedIndex();
        if (vi < 0 && ai < 0) {
            setStatus("Select a quality first.");
            return;
        }

        // The shared flags are reset before each download, so an earlier pause or cancel does not
        // carry over.
        FastDownloader.paused = false;
        FastDownloader.wasPaused = false;
        FastDownloader.cancelled = false;
        SwingUtilities.invokeLater(() -> pauseBtn.setText("Pause"));

        // A video selection wins; the audio option is used only when no video row is selected.
        VideoOpt vo = vi >= 0 ? videoOpts.get(vi) : null;
        AudioOpt ao = (vi < 0 && ai >= 0) ? audioOpts.get(ai) : null;

        setBusy(true);
        dlA.set(0);
        totA.set(0);
        spA.set(0);
        dlB.set(0);
        totB.set(0);
        spB.set(0);
        stage = "downloading";

        SwingUtilities.invokeLater(() -> {
            progress.setIndeterminate(false);
            progress.setValue(0);
        });

        // Any earlier timer is stopped before a new one replaces it, so only one timer writes to
        // the bar.
        if (uiTimer != null) uiTimer.stop();
        uiTimer = new Timer(500, e -> {
            if (!"downloading".equals(stage)) return;
            long done = dlA.get() + dlB.get();
            long tot = totA.get() + totB.get();
            long sp = spA.get() + spB.get();
            // Example: 30 MB done of 120 MB total gives 25%. With an unknown total of 0, the
            // percent stays 0 and only bytes and speed are shown.
            int pct = tot > 0 ? (int) (done * 100 / tot) : 0;
            progress.setValue(pct);
            if (tot > 0) {
                statusLabel.setText("Downloading... " + pct + "% • " + fmtSize(done) + "/" + fmtSize(tot) + " • " + fmtSpeed(sp));
            } else {
                statusLabel.setText("Downloading... " + fmtSize(done) + " • " + fmtSpeed(sp));
            }
        });
        uiTimer.start();

        new Thread(() -> {
            boolean ok = false;
            try {
                if (vo != null) {
                    ok = downloadVideo(vo);
                } else {
                    ok = downloadAudio(ao);
                }
                // The timer is stopped before the final status is written, so a later tick cannot
                // overwrite it.
                if (uiTimer != null) uiTimer.stop();
                // Cancellation is checked first, so a cancelled run reports Cancelled even if ok
                // is true.
                if (FastDownloader.cancelled) {
                    setStatus("Cancelled.");
                } else if (ok) {
                    SwingUtilities.invokeLater(() -> {
                        progress.setIndeterminate(false);
                        progress.setValue(100);
                    });
                    setStatus("Download complete.");
                } else {
                    setStatus("Failed. Please try again.");
                }
            } catch (Throwable t) {
                if (uiTimer != null) uiTimer.stop();
                setStatus(FastDownloader.cancelled ? "Cancelled." : "Failed. Please try again.");
            } finally {
                setBusy(false);
                // Cleared so that a later Cancel has no finished process to destroy.
                mergeProcess = null;
            }
        }, "snaply-download").start();
    }

    /**
     * Saves the chosen audio stream as the sanitized title plus its suffix, choosing a new name
     * rather than reusing an existing file, and reports progress through the A counters.
     */
    private boolean downloadAudio(AudioOpt ao) {
        String u = ao.as != null ? ao.as.getContent() : ao.genericUrl;
        if (u == null || u.isEmpty()) return false;
        String base = sanitize(videoTitle);
        File target = uniqueFile(saveFolder, base + "." + ao.suffix);
        return FastDownloader.download(u, target, (done, total, speed) -> {
            dlA.set(done);
            totA.set(total);
            spA.set(speed);
        });
    }

    /**
     * Three paths: a generic direct URL and a progressive stream are each saved as a single file.
     * A merged option downloads its video and audio parts, merges them, and keeps the parts apart
     * if ffmpeg fails. It returns true when something usable was saved.
     */
    private boolean downloadVideo(VideoOpt vo) throws Exception {
        String base = sanitize(videoTitle);

        if (vo.genericUrl != null) {
            File target = uniqueFile(saveFolder, base + "." + vo.suffix);
            return FastDownloader.download(vo.genericUrl, target, (a, b, c) -> {
                dlA.set(a);
                totA.set(b);
                spA.set(c);
            });
        }

        if (!vo.merged) {
            File target = uniqueFile(saveFolder, base + "." + vo.suffix);
            return FastDownloader.download(vo.vs.getContent(), target, (a, b, c) -> {
                dlA.set(a);
                totA.set(b);
                spA.set(c);
            });
        }

        // The audio part is chosen at download time from the current track selection, not from the
        // audio list.
        AudioStream ab = pickAudioForVideo(vo.vs);
        if (ab == null) return false;

        // The part names come from the title's hash, so runs for the same title reuse the same
        // temp file names in SnaplyTemp.
        File tmp = new File(System.getProperty("java.io.tmpdir"), "SnaplyTemp");
        tmp.mkdirs();
        int h = Math.abs(base.hashCode());
        String vsfx = vo.suffix;
        String asfx = suffixOf(ab);
        File vp = new File(tmp, "v_" + h + "." + vsfx);
        File ap = new File(tmp, "a_" + h + "." + asfx);

        // Video and audio parts are fetched in parallel, then merged
        Thread tv = new Thread(() -> FastDownloader.download(vo.vs.getContent(), vp, (a, b, c) -> {
            dlA.set(a);
            totA.set(b);
            spA.set(c);
        }));
        Thread ta = new Thread(() -> FastDownloader.download(ab.getContent(), ap, (a, b, c) -> {
            dlB.set(a);
            totB.set(b);
            spB.set(c);
        }));
        // Both part downloads run at once, and join waits for both. The return values are not
        // kept, so the check below judges success from the files alone.
        tv.start();
        ta.start();
        tv.join();
        ta.join();

        // Both parts must exist and be non-empty, and no cancel may have happened; otherwise the
        // parts are removed and the method fails.
        boolean ok = !FastDownloader.cancelled && vp.exists() && vp.length() > 0 && ap.exists() && ap.length() > 0;
        if (!ok) {
            deleteQuietly(vp);
            deleteQuietly(ap);
            return false;
        }

        // The indeterminate bar and Merging text replace the byte progress because ffmpeg reports
        // nothing back here.
        stage = "merging";
        SwingUtilities.invokeLater(() -> {
            progress.setIndeterminate(true);
            statusLabel.setText("Merging...");
        });

        // The output is webm only when both parts are webm; any other mix goes into an mp4
        // container. Example: webm video with m4a audio produces an .mp4.
        boolean sameType = "webm".equals(vsfx) && "webm".equals(asfx);
        String outsfx = sameType ? "webm" : "mp4";
        File outFile = uniqueFile(saveFolder, base + "." + outsfx);

        boolean merged = mergeWithFfmpeg(vp, ap, outFile);
        if (merged) {
            deleteQuietly(vp);
            deleteQuietly(ap);
            return true;
        }
        // A merge stopped by Cancel keeps nothing: its partial output and the parts are removed.
        if (FastDownloader.cancelled) {
            deleteQuietly(outFile);
            deleteQuietly(vp);
            deleteQuietly(ap);
            return false;
        }

        // Without a working ffmpeg, keep both parts as separate files
        boolean keptApart = false;
        try {
            copyFile(vp, uniqueFile(saveFolder, base + "_videoonly." + vsfx));
            copyFile(ap, uniqueFile(saveFolder, base + "." + asfx));
            keptApart = true;
        } catch (Throwable ignored) {
        }
        deleteQuietly(vp);
        deleteQuietly(ap);
        return keptApart;
    }

    /**
     * Runs ffmpeg with -c copy, mapping the first video stream of the first input and the first
     * audio stream of the second, so nothing is re-encoded; -y overwrites the target. Output and
     * errors are discarded so the process never waits on a full pipe. Success needs exit code 0
     * and a non-empty output file, and any start failure returns false.
     */
    private boolean mergeWithFfmpeg(File v, File a, File out) {
        String ff = findFfmpeg();
        if (ff == null) return false;
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add(ff);
            cmd.add("-y");
            cmd.add("-i");
            cmd.add(v.getAbsolutePath());
            cmd.add("-i");
            cmd.add(a.getAbsolutePath());
            cmd.add("-map");
            cmd.add("0:v:0");
            cmd.add("-map");
            cmd.add("1:a:0");
            cmd.add("-c");
            cmd.add("copy");
            cmd.add(out.getAbsolutePath());
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process p = pb.start();
            // Published so onCancel can destroy the process while waitFor blocks this thread.
            mergeProcess = p;
            int code = p.waitFor();
            mergeProcess = null;
            return code == 0 && out.exists() && out.length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Looks for ffmpeg.exe in the working directory, then under its bin folder, then beside the
     * jar or classes directory. Otherwise it returns the bare name and leaves the lookup to the
     * operating system when the process starts.
     */
    private String findFfmpeg() {
        String[] cands = new String[] {"ffmpeg.exe", "bin" + File.separator + "ffmpeg.exe"};
        for (String c : cands) {
            File f = new File(c);
            if (f.exists() && f.canExecute()) return f.getAbsolutePath();
        }
        try {
            // For a jar the code location is the file itself, so its parent folder is searched;
            // for a classes directory, the directory itself is used.
            File code = new File(SnaplyWindows.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File dir = code.isFile() ? code.getParentFile() : code;
            File f = new File(dir, "ffmpeg.exe");
            if (f.exists()) return f.getAbsolutePath();
        } catch (Throwable ignored) {
        }
        return "ffmpeg";
    }

    /**
     * Matches the container: webm video gets webm audio and anything else gets m4a, taking the
     * highest bitrate within the selected track. If that suffix is absent, the highest bitrate of
     * any suffix in the track is taken. If the track filter leaves nothing, all streams are used.
     * Any exception yields null, and downloadVideo then fails.
     */
    private AudioStream pickAudioForVideo(VideoStream v) {
        try {
            String videoSfx = suffixOf(v);
            String wanted = "webm".equals(videoSfx) ? "webm" : "m4a";

            List<AudioStream> pool = new ArrayList<>();
            for (AudioStream a : ytAudios) {
                if (selectedTrackId != null && !selectedTrackId.equals(trackIdOf(a))) continue;
                pool.add(a);
            }
            if (pool.isEmpty()) pool = ytAudios;

            AudioStream best = null;
            for (AudioStream a : pool) {
                if (wanted.equals(suffixOf(a))) {
                    if (best == null || bitrateOf(a) > bitrateOf(best)) {
                        best = a;
                    }
                }
            }
            if (best != null) return best;

            for (AudioStream a : pool) {
                if (best == null || bitrateOf(a) > bitrateOf(best)) {
                    best = a;
                }
            }
            if (best != null) return best;

            for (AudioStream a : ytAudios) {
                if (best == null) {
                    best = a;
                } else {
                    boolean am = "m4a".equals(suffixOf(a));
                    boolean bm = "m4a".equals(suffixOf(best));
                    if (am != bm) {
                        if (am) best = a;
                    } else if (bitrateOf(a) > bitrateOf(best)) {
                        best = a;
                    }
                }
            }
            return best;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * One ordering serves two choices: keeping one stream per height, and choosing between a
     * progressive and a video-only stream at a height. It compares higher fps first, then a stream
     * with sound, then mp4, then higher bitrate. An fps that cannot be read counts as 0.
     */
    private boolean isBetterVideo(VideoStream candidate, VideoStream current) {
        int fc = 0, fcur = 0;
        try {
            fc = candidate.getFps();
        } catch (Throwable ignored) {
        }
        try {
            fcur = current.getFps();
        } catch (Throwable ignored) {
        }
        if (fc != fcur) return fc > fcur;
        if (candidate.isVideoOnly() != current.isVideoOnly()) return !candidate.isVideoOnly();
        boolean cm = "mp4".equals(suffixOf(candidate));
        boolean pm = "mp4".equals(suffixOf(current));
        if (cm != pm) return cm;
        return candidate.getBitrate() > current.getBitrate();
    }

    /**
     * Returns kbps: the average bitrate when known, otherwise the bitrate divided by 1000,
     * otherwise 0. Example: an average of 0 and a bitrate of 131072 give 131.
     */
    private int bitrateOf(AudioStream a) {
        int b = a.getAverageBitrate();
        if (b <= 0) b = a.getBitrate() / 1000;
        return b > 0 ? b : 0;
    }

    /**
     * A missing or unreadable format counts as mp4, which also makes it the default file
     * extension.
     */
    private String suffixOf(Stream s) {
        try {
            return s.getFormat() != null ? s.getFormat().getSuffix() : "mp4";
        } catch (Throwable e) {
            return "mp4";
        }
    }

    /**
     * Prefers the declared track name, then the display name of the audio locale; any failure
     * gives an empty name, which fetchYouTube replaces with the track id.
     */
    private String trackNameOf(AudioStream a) {
        try {
            String n = a.getAudioTrackName();
            if (n != null && !n.isEmpty()) return n;
        } catch (Throwable ignored) {
        }
        try {
            return a.getAudioLocale() != null ? a.getAudioLocale().getDisplayName() : "";
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Ids group streams into tracks: the declared track id, otherwise the locale's language code,
     * otherwise default when there is no locale or reading it throws.
     */
    private String trackIdOf(AudioStream a) {
        try {
            String id = a.getAudioTrackId();
            if (id != null && !id.isEmpty()) return id;
        } catch (Throwable ignored) {
        }
        try {
            return a.getAudioLocale() != null ? a.getAudioLocale().getLanguage() : "default";
        } catch (Throwable e) {
            return "default";
        }
    }

    /**
     * Bits per second times seconds, divided by 8. The int is widened to long before the multiply
     * so long videos do not overflow. Zero for any unknown input, which callers show as no size.
     */
    private long estimateBytes(int bitsPerSec, long dur) {
        if (bitsPerSec > 0 && dur > 0) {
            return ((long) bitsPerSec * dur) / 8L;
        }
        return 0;
    }

    /**
     * Appends a size marked approximate, or nothing when the estimate is 0.
     */
    private String sizePart(long bytes) {
        String s = fmtSize(bytes);
        return s.isEmpty() ? "" : (" • ~" + s);
    }

    private String fpsPart(VideoStream v) {
        try {
            int f = v.getFps();
            return f > 0 ? (" • " + f + "fps") : "";
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Empty for zero or negative values, so callers can leave the size out. Binary units are used:
     * at least 1 GiB shows GB with one decimal, and below that MB with one decimal under 100 and
     * none from 100 up. Example: 1,572,864 bytes gives 1.5 MB.
     */
    private String fmtSize(long b) {
        if (b <= 0) return "";
        if (b >= (1L << 30)) return String.format("%.1f GB", b / 1073741824.0);
        double mb = b / 1048576.0;
        return mb >= 100 ? String.format("%.0f MB", mb) : String.format("%.1f MB", mb);
    }

    /**
     * Uses the same MB thresholds as fmtSize, but zero still prints, as 0.0 MB/s.
     */
    private String fmtSpeed(long bytesPerSec) {
        double mbs = bytesPerSec / 1048576.0;
        return mbs >= 100 ? String.format("%.0f MB/s", mbs) : String.format("%.1f MB/s", mbs);
    }

    /**
     * Replaces characters that Windows forbids in file names, and control characters, with
     * underscores, then trims and strips trailing dots and spaces. It cuts the result to 120
     * characters and uses Snaply_Video when nothing is left. Example: A/B: test. becomes A_B_
     * test.
     */
    private String sanitize(String s) {
        if (s == null) s = "";
        s = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (s.endsWith(".") || s.endsWith(" ")) s = s.substring(0, s.length() - 1);
        if (s.length() > 120) s = s.substring(0, 120);
        if (s.isEmpty()) s = "Snaply_Video";
        return s;
    }

    /**
     * Returns the name itself if it is free; otherwise it inserts (2) up to (999) before the
     * extension. Example: with clip.mp4 taken, the result is clip (2).mp4. If every candidate is
     * taken, it falls back to the original name.
     */
    private File uniqueFile(File dir, String name) {
        File f = new File(dir, name);
        if (!f.exists()) return f;
        // Only the last dot splits the name, so a.b.mp4 becomes a.b (2).mp4, and a name with no
        // dot gets the number at the end.
        int dot = name.lastIndexOf('.');
        String base = dot >= 0 ? name.substring(0, dot) : name;
        String ext = dot >= 0 ? name.substring(dot) : "";
        for (int i = 2; i < 1000; i++) {
            File cand = new File(dir, base + " (" + i + ")" + ext);
            if (!cand.exists()) return cand;
        }
        return f;
    }

    /**
     * Failures and a false result from delete are ignored, and a null file is skipped.
     */
    private void deleteQuietly(File f) {
        try {
            if (f != null) f.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies through a 256 KiB buffer, and try-with-resources closes both streams. Exceptions
     * propagate, so downloadVideo then reports the parts as not kept.
     */
    private void copyFile(File src, File dst) throws IOException {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }

}
