/*
 * Starts an embedded Felix framework, registers a ConfigHelper as a service, runs
 * EnterpriseToolkitConfigurator's start against it and prints the adapters then found on the
 * enterprise map's spec. It then fills a cache of three people and runs two searches: one filtered
 * and sorted with a max aggregate, one grouped by city with count and average. Last it fetches a
 * secret through DelegatingSecretProvider and prints its length.
 */
import com.quarorio.toolkit.DelegatingSecretProvider;
import com.quarorio.toolkit.EnterpriseToolkitConfigurator;
import com.tc.object.bytecode.ClassAdapterFactory;
import com.tc.object.config.ConfigHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.quarorio.cache.TerracottaDistributedCache;
import org.quarorio.cache.TimestampedValue;
import org.quarorio.search.SearchBuilder;
import org.quarorio.search.SearchBuilder.SearchBuilderResult;

/**
 * Does the host's part: starts the enterprise toolkit's activator in an embedded OSGi framework,
 * searches a cache, and fetches the key-store secret.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    Map<String, String> config = new HashMap<String, String>();
    config.put("org.osgi.framework.storage", "target/felix-cache");
    // onFirstInit empties the bundle cache directory the first time the framework initializes, so
    // a run does not pick up bundles left by an earlier one.
    config.put("org.osgi.framework.storage.clean", "onFirstInit");
    Felix framework = new Felix(config);
    framework.start();
    BundleContext context = framework.getBundleContext();
    ConfigHelper configHelper = new ConfigHelper();
    // Must come before start on the next line, because ToolkitConfigurator.start looks the
    // ConfigHelper up as a service in this context.
    context.registerService(ConfigHelper.class, configHelper, null);
    new EnterpriseToolkitConfigurator().start(context);
    for (ClassAdapterFactory adapter : configHelper
        .getOrCreateSpec("org.quarorio.collections.EnterpriseConcurrentDistributedMap").getCustomClassAdapters()) {
      System.out.println("Adapter on the enterprise map: " + adapter.getClass().getSimpleName());
    }
    // The adapters are kept in configHelper, not in the framework, so stopping the framework loses
    // nothing; waitForStop(0) waits with no time limit.
    framework.stop();
    framework.waitForStop(0);

    TerracottaDistributedCache cache = new TerracottaDistributedCache("people");
    put(cache, "ann", "Ann", 34, "Paris");
    put(cache, "bob", "Bob", 27, "Oslo");
    put(cache, "cid", "Cid", 41, "Paris");
    // With the ages put below, only ann (34) and cid (41) are over 30; sorted by age descending
    // cid comes first, and max gives 41.
    SearchBuilder.SearchBuilderResults plain = new SearchBuilder(cache).includeKeys(true).all()
        .greaterThan("age", 30).attributeDescending("age").max("age").executeQuery("people", 100);
    for (SearchBuilderResult result : plain.getResults()) {
      System.out.println(result.getKey() + " = " + ((TimestampedValue) result.getValue()).getValue() + " " + result.getAttributes());
    }
    System.out.println("Oldest: " + plain.getAggregatorResults());
    SearchBuilder.SearchBuilderResults grouped = new SearchBuilder(cache).groupBy("city").count().average("age")
        .executeQuery("people", 100);
    for (SearchBuilderResult result : grouped.getResults()) {
      System.out.println(result.getGroupByValues() + " count, average age: " + result.getAggregatorResults());
    }

    // Null leaves DelegatingSecretProvider to its default provider, which its test expects to
    // throw a RuntimeException when it has neither a system property nor a console to read from.
    DelegatingSecretProvider secretProvider = new DelegatingSecretProvider(null);
    secretProvider.fetchSecret();
    System.out.println("Secret of " + secretProvider.getSecret().length + " bytes fetched");
  }

  private static void put(TerracottaDistributedCache cache, String key, String name, int age, String city) {
    Map<String, Object> attributes = new HashMap<String, Object>();
    attributes.put("age", age);
    attributes.put("city", city);
    cache.put(key, name, attributes);
  }

}
