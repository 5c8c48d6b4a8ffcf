#!/usr/bin/env bash
# Stand-in mail server for the mail jobs: GreenMail (the served package
# com.icegreen:greenmail-standalone), on loopback only, with one account:
# alerts@mailer.example, password secret (the address is also the login).
# SMTP listens on 3025 (conf/mail.properties points the program at it); IMAP on 143 and IMAPS
# on 993, the ports that MAILEngine.receive and receiveMail use, which need root to bind.
# It also writes target/greenmail/trust.p12 (password changeit), a trust store holding the
# server's certificate, for an IMAPS client's javax.net.ssl.trustStore.
# Run from the project's root: bash stubs/greenmail.sh
set -e
cd "$(dirname "$0")/.."
dir=target/greenmail
jar=greenmail-standalone-1.6.15.jar
mvn -q -B dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=$dir
(cd $dir && jar xf $jar greenmail.p12)
keytool -exportcert -rfc -alias greenmail -keystore $dir/greenmail.p12 -storepass changeit > $dir/greenmail.pem
rm -f $dir/trust.p12
keytool -importcert -noprompt -alias greenmail -file $dir/greenmail.pem -keystore $dir/trust.p12 -storepass changeit
exec java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.imap -Dgreenmail.setup.imaps \
  -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.users=alerts:secret@mailer.example \
  -Dgreenmail.users.login=email -jar $dir/$jar
