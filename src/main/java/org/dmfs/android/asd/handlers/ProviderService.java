/*
 * One service a provider offers, given as a service name and a URI. It is built either from a
 * "service" XML element by reflection or from a discovery ServiceEntry. authoritiesConfig maps an
 * "authorities" element to a list of strings.
 */
package org.dmfs.android.asd.handlers;

import java.net.URI;
import java.net.URISyntaxException;

import org.dmfs.android.xml.builder.ReflectionObjectBuilder;
import org.dmfs.discovery.ServiceEntry;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.dmfs.xml.builder.ValueListBuilder;
import org.dmfs.xml.builder.annotations.Attribute;

public class ProviderService
{
	@Attribute(name = "service")
	public String serviceName;

	@Attribute(name = "url")
	public URI url;

	public final static DataKey serviceConfig = DataKey.create(QualifiedName.get("service"),
			new ReflectionObjectBuilder(ProviderService.class), Provider.xmlConverter);

	public final static DataKey authoritiesConfig = DataKey.create(QualifiedName.get("authorities"),
			new ValueListBuilder(StringObjectBuilder.INSTANCE), Provider.xmlConverter);


	public ProviderService()
	{
	}


	public ProviderService(ServiceEntry entry)
			throws URISyntaxException
	{
		// "s" is appended only when the entry is both required and at start, so "caldav" becomes
		// "caldavs"; otherwise it stays "caldav". The same string is used both as serviceName and
		// as the URI scheme.
		String scheme = (entry.isRequired() && entry.isAtStart()) ? (entry.getService() + "s") : entry.getService();
		serviceName = scheme;
		if (entry.getUri() != null)
		{
			url = new URI(scheme, entry.getUri().getSchemeSpecificPart(), null);
		}
		else
		{
			// Without an entry URI only host and port are used; java.net.URI treats a port of -1
			// as no port.
			url = new URI(scheme, null, entry.getHost(), entry.getPort(), null, null, null);
		}
	}
}
