#!/usr/bin/env bash
# Builds both jars, unpacks Keycloak 15.0.2 into target/, deploys the jars into it and runs it
# in the foreground on 127.0.0.1:8080 (context /auth). The master realm's admin is admin/admin.
set -e
cd "$(dirname "$0")"
kc=target/keycloak-15.0.2

mvn -B -q package -DskipTests
[ -d "$kc" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
    -Dartifact=org.keycloak:keycloak-server-dist:15.0.2:zip -DoutputDirectory=target
cp 001_webhook/target/keycloak-webhook-*.jar 002_validation/target/keycloak-validation-*.jar "$kc/standalone/deployments/"

# A new server has no database yet: the admin user is then read from keycloak-add-user.json at start.
if [ ! -e "$kc/standalone/data/keycloak.mv.db" ] && [ ! -e "$kc/standalone/configuration/keycloak-add-user.json" ]; then
    "$kc/bin/add-user-keycloak.sh" -r master -u admin -p admin
fi

exec "$kc/bin/standalone.sh" -b 127.0.0.1
