# Stand-in for the web server's own proxy module, which knows the directive ProxyLENATTL (the time to
# live, in seconds, of a virtual host's proxy; VirtualHostHandler writes it). Debian's httpd has no such
# module, so this mod_perl module (PerlLoadModule in httpd.conf) adds the directive: in the server or a
# virtual host it takes a number of seconds, kept in the configuration object of where it stands; anything
# else is an error of the configuration.
package TtlProxy;

use strict;
use Apache2::Const -compile => qw(RSRC_CONF TAKE1);
use Apache2::Module ();

# mod_perl names the process after httpd's path; the web server's httpd is named httpd (the agent looks for that name).
$0 = "httpd";

Apache2::Module::add(__PACKAGE__, [ { name => 'ProxyLENATTL', req_override => Apache2::Const::RSRC_CONF,
		args_how => Apache2::Const::TAKE1, errmsg => 'ProxyLENATTL seconds' } ]);

sub ProxyLENATTL {
	my ($self, $parms, $seconds) = @_;
	die "ProxyLENATTL takes a number of seconds, not '$seconds'\n" unless $seconds =~ /^\d+$/;
	$self->{ttl} = $seconds;
}

1;
