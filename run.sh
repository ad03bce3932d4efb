#!/usr/bin/env bash
# Starts the programs from the build (see README.md).
#   ./run.sh server start|stop|status|conpool|<admin command>   (in server/, the server home)
#   ./run.sh client [URL USER PASSWORD]
#   ./run.sh application [status|gc|<command>]                  (in server/, conf/application.*)
#   ./run.sh license                                             (the licence server stand-in)
set -e
cd "$(dirname "$0")"
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ]; then
    mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
[ -d target/classes/seltevo ] || mvn -q -B compile
CP="$PWD/target/classes:$(cat target/classpath.txt)"
what=$1
shift || true
case "$what" in
    server)
        cd server
        mkdir -p log
        if [ "$1" = start ]; then
            if ! (exec 3<>/dev/tcp/127.0.0.1/8099) 2>/dev/null; then
                nohup java -cp "$CP" stubs.LicenseServer 8099 > log/license.out 2>&1 &
            fi
            nohup java -cp "$CP" seltevo.billing.server.Server start > log/server.out 2>&1 &
            echo "server starting, pid $!, log in server/log/"
        else
            java -cp "$CP" seltevo.billing.server.Server "$@"
            [ "$1" = stop ] && pkill -f stubs.LicenseServer || true
        fi
        ;;
    client)
        exec java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$CP" ru.seltevo.bgbilling.client.BGClient "$@"
        ;;
    application)
        cd server
        exec java -cp "$CP" -Dapp.config=application ru.seltevo.bgbilling.kernel.application.server.Application "$@"
        ;;
    license)
        exec java -cp "$CP" stubs.LicenseServer "$@"
        ;;
    *)
        sed -n '2,7p' "$0"
        exit 1
        ;;
esac
