/*
 * Stand-in for the Wi-Fi dash-cam recorder device, written from the app's calls.
 * It serves a folder as its SD card (sub-folders Normal, Event, Photo, Parking) over the
 * recorder's HTTP interface and pushes "Type=Value" notifications to the app over UDP,
 * so that the app can be run and tested on this machine against 127.0.0.1.
 *
 * Run from the work tree:
 *   java stubs/recorder/Recorder.java --port 8080 --card DIR [--host 127.0.0.1]
 *        [--menu stubs/recorder/cammenu.xml] [--notify-port 49130]
 * Every "Type=Value" line read from standard input is pushed to the app; EOF on standard
 * input does not stop the server.
 */
package recorder;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Answers the recorder's HTTP calls from one object. start() parses the menu XML into menu ids
 * with their allowed item ids, creates the card folders, binds the server (port 0 picks a free
 * port, which port() reports afterwards) and hands every request to handle(). handle() sends
 * Config.cgi queries to config(), which checks the action and dispatches to get, dir, del or set.
 * It also serves the menu bytes, 160-pixel-wide JPEG thumbnails and card files resolved through
 * cardFile(), which keeps names inside the four folders. Menu values, the clock offset and the
 * recording state change only under the object's lock, which the public getters also take.
 */
public class Recorder {
    private static final List<String> FOLDERS = List.of("Normal", "Event", "Photo", "Parking");
    private static final String VERSION = "STANDIN-1.0";
    private static final String OK = "0\nOK\n";
    private static final String ERROR = "709\n?\n";
    private static final DateTimeFormatter TIME_SETTING =
            DateTimeFormatter.ofPattern("uuuu$MM$dd$HH$mm$ss$").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private record Reply(int status, String type, byte[] body) {
        static Reply text(String text) {
            return new Reply(200, "text/plain", text.getBytes(UTF_8));
        }
    }

    private static final Reply NOT_FOUND = new Reply(404, "text/plain", "not found\n".getBytes(UTF_8));

    private final String host;
    private final int requestedPort;
    private final Path card;
    private final Path menuFile;
    private final int notifyPort;
    private final Map<String, List<String>> menus = new LinkedHashMap<>(); // menus with items, file order
    private final Map<String, String> values = new HashMap<>();
    private byte[] menuText;
    private HttpServer server;
    private int boundPort;
    private ExecutorService pool;
    private ScheduledExecutorService timer;
    private Duration clockOffset = Duration.ZERO;
    private boolean playback;
    private boolean recording;
    private LocalDateTime recordStart;
    private String wifiKey;
    private int heartbeats;

    public Recorder(String host, int port, Path card, Path menuFile, int notifyPort) {
        this.host = host;
        this.requestedPort = port;
        this.card = card.toAbsolutePath().normalize();
        this.menuFile = menuFile;
        this.notifyPort = notifyPort;
    }

    public synchronized void start() throws IOException {
        loadMenu();
        for (String folder : FOLDERS) {
            Files.createDirectories(card.resolve(folder));
        }
        pool = Executors.newFixedThreadPool(4);
        timer = Executors.newSingleThreadScheduledExecutor();
        server = HttpServer.create(new InetSocketAddress(host, requestedPort), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        boundPort = server.getAddress().getPort();
    }

    public synchronized int port() {
        return boundPort;
    }

    public void push(String line) {
        byte[] data = line.getBytes(UTF_8);
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", notifyPort)));
        } catch (IOException | RuntimeException ignored) {
            // the app may not be listening
        }
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            timer.shutdownNow();
            server = null;
        }
    }

    public synchronized int heartbeats() {
        return heartbeats;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized String menuValue(String id) {
        return id.equals("SDInfo") ? sdInfo() : id.equals("Version") ? VERSION : values.get(id);
    }

    private void loadMenu() throws IOException {
        menuText = Files.readAllBytes(menuFile);
        try {
            NodeList menuNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(menuText)).getElementsByTagName("menu");
            for (int i = 0; i < menuNodes.getLength(); i++) {
                Element menu = (Element) menuNodes.item(i);
                NodeList itemNodes = menu.getElementsByTagName("item");
                List<String> items = new ArrayList<>();
                for (int j = 0; j < itemNodes.getLength(); j++) {
                    items.add(((Element) itemNodes.item(j)).getAttribute("id"));
                }
                if (!items.isEmpty()) {
                    menus.put(menu.getAttribute("id"), items);
                }
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("cannot read menu file " + menuFile, e);
        }
        resetMenus();
    }

    private void resetMenus() {
        menus.forEach((id, items) -> values.put(id, items.get(0)));
    }

    private String sdInfo() {
        // Card presence is judged only by whether the card folder exists. Removing or renaming
        // that folder therefore imitates a missing card: captures are refused and folder listings
        // come back empty.
        return Files.isDirectory(card) ? "Normal" : "None";
    }

    public synchronized LocalDateTime recorderNow() {
        return LocalDateTime.now().plus(clockOffset).truncatedTo(ChronoUnit.SECONDS);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/cgi-bin/Config.cgi")) {
                reply = config(parseQuery(exchange.getRequestURI().getRawQuery()));
            } else if (path.equals("/cammenu.xml")) {
                reply = new Reply(200, "text/xml", menuText);
            } else if (path.startsWith("/thumb/")) {
                reply = thumb(path.substring("/thumb/".length()));
            } else if (path.startsWith("/SD/")) {
                Path file = cardFile(path.substring("/SD/".length()));
                if (file != null && Files.isRegularFile(file)) {
                    sendFile(exchange, file);
                    return;
                }
                reply = NOT_FOUND;
            } else {
                reply = NOT_FOUND;
            }
        } catch (IOException | RuntimeException e) {
            reply = new Reply(500, "text/plain", ("error: " + e + "\n").getBytes(UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static List<String[]> parseQuery(String rawQuery) {
        List<String[]> params = new ArrayList<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.add(new String[] {URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8)});
            }
        }
        return params;
    }

    private static List<String> all(List<String[]> params, String key) {
        return params.stream().filter(param -> param[0].equals(key)).map(param -> param[1]).toList();
    }

    private static String first(List<String[]> params, String key) {
        return all(params, key).stream().findFirst().orElse(null);
    }

    /** Resolves "Folder/name" inside the card, or null when it is not a file name in one of the folders. */
    private Path cardFile(String folderAndName) {
        int slash = folderAndName.indexOf('/');
        if (slash < 0 || !FOLDERS.contains(folderAndName.substring(0, slash))) {
            return null;
        }
        String name = folderAndName.substring(slash + 1);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            return null;
        }
        Path file = card.resolve(folderAndName.substring(0, slash)).resolve(name).normalize();
        return file.startsWith(card) ? file : null;
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        String name = file.getFileName().toString().toUpperCase(Locale.ROOT);
        String type = name.endsWith(".MP4") ? "video/mp4"
                : name.endsWith(".JPG") || name.endsWith(".JPEG") ? "image/jpeg" : "application/octet-stream";
        long size = Files.size(file);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private Reply thumb(String folderAndName) throws IOException {
        Path file = cardFile(folderAndName);
        if (file == null || !file.getFileName().toString().toUpperCase(Locale.ROOT).endsWith(".JPG")
                || !Files.isRegularFile(file)) {
            return NOT_FOUND;
        }
        BufferedImage source = ImageIO.read(file.toFile());
        if (source == null) {
            return NOT_FOUND;
        }
        int height = Math.max(1, source.getHeight() * 160 / source.getWidth());
        BufferedImage small = new BufferedImage(160, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, 160, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return new Reply(200, "image/jpeg", out.toByteArray());
    }

    // ---- Config.cgi ----

    /** Answers one Config.cgi request; a refused or malformed request gets the error reply. */
    private synchronized Reply config(List<String[]> params) {
        try {
            String action = String.valueOf(first(params, "action"));
            List<String> properties = all(params, "property");
            List<String> settings = all(params, "value");
            require(!properties.isEmpty());
            String property = properties.get(0);
            switch (action) {
                case "get":
                    return Reply.text(get(property));
                case "dir":
                    return dir(property, Integer.parseInt(first(params, "count")), Integer.parseInt(first(params, "from")));
                case "del":
                    delete(property);
                    break;
                case "set":
                    if (!(properties.equals(List.of("Net.Dev.1.Type", "Net")) && settings.equals(List.of("AP", "reset")))) {
                        require(properties.size() == 1 && settings.size() == 1);
                        set(property, settings.get(0));
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown action " + action);
            }
            return Reply.text(OK);
        } catch (IOException | RuntimeException e) {
            return Reply.text(ERROR);
        }
    }

    private static void require(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("refused");
        }
    }

    private String get(String property) {
        StringBuilder text = new StringBuilder(OK);
        if (property.equals("Camera.Menu.*")) {
            menus.keySet().forEach(id -> text.append("Camera.Menu.").append(id).append('=').append(values.get(id)).append('\n'));
            text.append("Camera.Menu.SDInfo=").append(sdInfo()).append("\nCamera.Menu.Version=").append(VERSION).append('\n');
        } else {
            require(property.equals("Camera.Preview.MJPEG.status.*"));
            text.append("Camera.Preview.MJPEG.status.mode=Videomode\nCamera.Preview.MJPEG.status.record=")
                    .append(recording ? "Recording" : "Standby").append('\n');
        }
        return text.toString();
    }

    private void set(String property, String value) throws IOException {
        switch (property) {
            case "TimeSettings" -> clockOffset = Duration.between(LocalDateTime.now(), LocalDateTime.parse(value, TIME_SETTING));
            case "Playback" -> {
                require(List.of("enter", "exit", "heartbeat").contains(value));
                if (!value.equals("heartbeat")) {
                    playback = value.equals("enter");
                    timer.schedule(() -> push("ModeExchange=YES"), 200, TimeUnit.MILLISECONDS);
                } else {
                    heartbeats++;
                }
            }
            case "Video" -> {
                require(value.equals("record") || value.equals("capture"));
                if (value.equals("record")) {
                    toggleRecording();
                } else {
                    capture();
                }
            }
            case "SDFormat" -> {
                require(value.equals("FORMAT"));
                for (String folder : FOLDERS) {
                    for (Path file : list(folder)) {
                        Files.delete(file);
                    }
                }
            }
            case "SystemReset" -> {
                require(value.equals("RESET"));
                resetMenus();
            }
            case "Net.WIFI_AP.CryptoKey" -> {
                require(value.length() >= 8 && value.length() <= 63);
                wifiKey = value;
            }
            default -> values.put(property, menus.getOrDefault(property, List.of()).stream()
                    .filter(value::equalsIgnoreCase).findFirst().orElseThrow(IllegalArgumentException::new));
        }
    }

    private void toggleRecording() throws IOException {
        if (!recording) {
            recording = true;
            recordStart = recorderNow();
            return;
        }
        recording = false;
        Path file = newFile("Normal", recordStart, ".MP4");
        // an "ftyp" box followed by a "free" box filling the rest: 4 KB that look like an MP4 container
        ByteBuffer data = ByteBuffer.allocate(4096);
        data.putInt(24).put("ftypisom".getBytes(UTF_8)).putInt(0x200).put("isommp41".getBytes(UTF_8));
        data.putInt(4096 - 24).put("free".getBytes(UTF_8));
        Files.write(file, data.array());
        setTime(file, recordStart);
    }

    private void capture() throws IOException {
        require(Files.isDirectory(card));
        LocalDateTime now = recorderNow();
        Path file = newFile("Photo", now, ".JPG");
        // In place of a camera photo, every capture is a 320x180 frame of one flat colour. Only
        // the file name and modification time tell captures apart.
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 90, 160));
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        if (!ImageIO.write(image, "jpg", file.toFile())) {
            throw new IOException("no JPEG writer");
        }
        setTime(file, now);
    }

    private Path newFile(String folder, LocalDateTime time, String extension) throws IOException {
        for (int n = 1; n <= 999; n++) {
            Path file = card.resolve(folder).resolve(time.format(FILE_STAMP) + String.format("_%03d", n) + extension);
            if (!Files.exists(file)) {
                return file;
            }
        }
        throw new IOException("no free name in " + folder);
    }

    private static void setTime(Path file, LocalDateTime time) throws IOException {
        Files.setLastModifiedTime(file, FileTime.from(time.atZone(ZoneId.systemDefault()).toInstant()));
    }

    private List<Path> list(String folder) throws IOException {
        Path dir = card.resolve(folder);
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>(); // no card: nothing to list
        }
        try (Stream<Path> files = Files.list(dir)) {
            return new ArrayList<>(files.filter(Files::isRegularFile).toList());
        }
    }

    private Reply dir(String folder, int count, int from) throws IOException {
        require(FOLDERS.contains(folder) && count >= 0 && from >= 0);
        List<Path> files = list(folder);
        files.sort(Comparator.comparingLong((Path p) -> p.toFile().lastModified())
                .thenComparing(p -> p.getFileName().toString()).reversed());
        List<Path> page = files.subList(Math.min(from, files.size()), (int) Math.min((long) from + count, files.size()));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + folder + ">\n");
        for (Path file : page) {
            String name = file.getFileName().toString();
            boolean photo = name.toUpperCase(Locale.ROOT).matches(".*\\.JPE?G");
            LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(file.toFile().lastModified()), ZoneId.systemDefault());
            xml.append("<file>\n<name>/SD/").append(folder).append('/').append(escape(name)).append("</name>\n")
                    .append("<format>").append(photo ? "jpeg" : "mov").append("</format>\n")
                    .append("<size>").append(file.toFile().length()).append("</size>\n")
                    .append("<attr>RW</attr>\n")
                    .append("<time>").append(time.format(LIST_TIME)).append("</time>\n</file>\n");
        }
        xml.append("<amount>").append(page.size()).append("</amount>\n</").append(folder).append(">\n");
        return new Reply(200, "text/xml", xml.toString().getBytes(UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void delete(String property) throws IOException {
        Path file = property.startsWith("$SD$") ? cardFile(property.substring(4).replace('$', '/')) : null;
        require(file != null && Files.isRegularFile(file));
        Files.delete(file);
    }

    // ---- command line ----

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of(
                "--host", "127.0.0.1", "--menu", "stubs/recorder/cammenu.xml", "--notify-port", "49130"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (args.length % 2 != 0 || options.size() != 5 || !options.containsKey("--port") || !options.containsKey("--card")) {
            System.err.println("usage: java stubs/recorder/Recorder.java --port PORT --card DIR [--host 127.0.0.1]"
                    + " [--menu stubs/recorder/cammenu.xml] [--notify-port 49130]");
            System.exit(2);
        }
        Recorder recorder = new Recorder(options.get("--host"), Integer.parseInt(options.get("--port")),
                Path.of(options.get("--card")), Path.of(options.get("--menu")), Integer.parseInt(options.get("--notify-port")));
        recorder.start();
        System.out.println("recorder stand-in listening on http://" + recorder.host + ":" + recorder.port()
                + ", card " + recorder.card);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.matches("[^=\\s]+=\\S+")) {
                recorder.push(line);
            } else if (!line.isEmpty()) {
                System.err.println("ignored, expected Type=Value: " + line);
            }
        }
        Thread.currentThread().join(); // EOF on standard input: keep serving until killed
    }
}
