/*
 * Describes a service provider by its name, its authentication scheme, its list of ProviderService
 * entries and the domain names it serves. Instances come either from XML configuration, through
 * the DataKeys that map "providers", "provider", "services", "domains" and "domain" elements, or
 * from a WebFinger DiscoveryResponse. All keys share the static xmlConverter context, which other
 * classes in the package also pass to their own keys.
 */
package org.dmfs.android.asd.handlers;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.xml.builder.ReflectionObjectBuilder;
import org.dmfs.discovery.DiscoveryResponse;
import org.dmfs.discovery.ServiceEntry;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.AttributeObjectBuilder;
import org.dmfs.xml.builder.ListObjectBuilder;
import org.dmfs.xml.builder.annotations.Attribute;
import org.dmfs.xml.builder.annotations.IgnoredAttribute;

public class Provider
{
	@Attribute(name = "name")
	public String name;

	/**
	 * Not filled from an attribute; holds ProviderService objects.
	 */
	@IgnoredAttribute(name = "services")
	public List services;

	@Attribute(name = "auth-scheme")
	public String authScheme;

	/**
	 * Not filled from an attribute; StaticHandler compares its entries with domain strings using
	 * contains.
	 */
	@IgnoredAttribute(name = "domains")
	public List domains;

	/**
	 * Must stay above the DataKeys that use it, because static initializers run in textual order
	 * and a later position would hand them null.
	 */
	public final static XmlContext xmlConverter = new XmlContext();

	public final static DataKey domainConfig = DataKey.create(QualifiedName.get("domain"),
			new AttributeObjectBuilder(QualifiedName.get("name")), xmlConverter);

	public final static DataKey domainsConfig = DataKey.create(QualifiedName.get("domains"),
			new ListObjectBuilder(domainConfig), xmlConverter);

	public final static DataKey providerConfig = DataKey.create(QualifiedName.get("provider"),
			new ReflectionObjectBuilder(Provider.class), xmlConverter);

	public final static DataKey providersConfig = DataKey.create(QualifiedName.get("providers"),
			new ListObjectBuilder(providerConfig), xmlConverter);

	public final static DataKey servicesConfig = DataKey.create(QualifiedName.get("services"),
			new ListObjectBuilder(ProviderService.serviceConfig), xmlConverter);

	public Provider()
	{

	}


	public Provider(DiscoveryResponse response)
	{
		name = response.getProvider().getName();
		// Providers built from discovery always get the fixed scheme "password:".
		authScheme = "password:";

		services = new ArrayList<ProviderService>(10);
		// An entry whose URI cannot be built is logged and skipped, so the list can be shorter
		// than the response's entries, or empty.
		for (ServiceEntry e : response.getEntries())
		{
			try
			{
				services.add(new ProviderService(e));
			}
			catch (URISyntaxException ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
