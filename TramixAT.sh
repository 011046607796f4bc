#!/bin/sh
# Lanzador del agente TramixAT (y, con TRAMIX_MAIN, de los CLI) sobre target/classes y target/lib.
# No escribe nada propio en stdout: el navegador lee allí la respuesta ACK del agente.
DIR=$(cd "$(dirname "$0")" && pwd)
CP="$DIR/target/classes:$DIR/target/lib/*"
OFFICE=${UNO_PATH:-/usr/lib/libreoffice/program}
if [ -f "$OFFICE/classes/officebean.jar" ]; then
    # LibreOffice para OOEditor: sus jars, sus librerías nativas y libjawt.so del JDK (libofficebean.so)
    JAVA_BIN=$(readlink -f "$(command -v java)")
    export UNO_PATH="$OFFICE"
    export LD_LIBRARY_PATH="$(dirname "$(dirname "$JAVA_BIN")")/lib${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}"
    CP="$CP:$OFFICE/classes/officebean.jar:$OFFICE/classes/libreoffice.jar"
    set -- "-Djava.library.path=$OFFICE" -cp "$CP" "${TRAMIX_MAIN:-com.drametix.TramixAT}" "$@"
else
    set -- -cp "$CP" "${TRAMIX_MAIN:-com.drametix.TramixAT}" "$@"
fi
exec java "$@"
