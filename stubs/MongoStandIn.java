/*
 * Stand-in for a MongoDB server, for the README's example: not part of the driver.
 *
 * It starts mongo-java-server (in-memory backend) on a free loopback port, loads a few documents
 * into the database "shop", runs the program named by the first argument (a single-file Java
 * program, given the connection URL as its argument) on the same class path, and stops the server
 * when that program ends.
 *
 *     java -cp <driver classes and dependencies> stubs/MongoStandIn.java example/Example.java
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

public class MongoStandIn {
    public static void main(String[] args) throws Exception {
        MemoryBackend backend = new MemoryBackend();
        MongoCollection<?> orders = backend.resolveDatabase("shop")
            .createCollectionOrThrowIfExists("orders", CollectionOptions.withDefaults());
        orders.addDocument(new Document("_id", 1).append("item", "pen").append("qty", 5).append("price", 1.5)
            .append("lines", Arrays.asList(new Document("sku", "P-1").append("n", 2), new Document("sku", "P-2").append("n", 3))));
        orders.addDocument(new Document("_id", 2).append("item", "ink").append("qty", 2).append("price", 7.25)
            .append("lines", Arrays.asList(new Document("sku", "I-9").append("n", 1))));
        orders.addDocument(new Document("_id", 3).append("item", "pad").append("qty", 9).append("price", 3.0)
            .append("lines", Arrays.asList(new Document("sku", "D-4").append("n", 9))));
        MongoServer server = new MongoServer(backend);
        server.bind("127.0.0.1", 0);
        int port = server.getLocalAddress().getPort();
        Path map = Files.createTempDirectory("backend-example").resolve("shop");
        String url = "jdbc:dratalix:mongodb://127.0.0.1:" + port + ";DatabaseName=shop;SchemaMap=" + map;
        int status;
        try {
            String java = ProcessHandle.current().info().command().orElse("java");
            Process example = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), args[0], url)
                .inheritIO().start();
            status = example.waitFor();
        } finally {
            server.shutdownNow();
        }
        System.exit(status);
    }
}
