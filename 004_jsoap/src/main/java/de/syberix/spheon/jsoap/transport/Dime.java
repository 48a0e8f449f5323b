package de.syberix.spheon.jsoap.transport;

import de.syberix.spheon.jsoap.SoapException;
import de.syberix.spheon.jsoap.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A DIME message: a list of records, each with a 12 byte header (version 1, the MB, ME and CF
 * flags, TYPE_T, and the lengths of OPTIONS, ID, TYPE and DATA, big-endian) followed by those
 * four fields, each padded with zeros to a multiple of 4 bytes.
 */
public class Dime {
    /** The records in wire order. */
    private List records=new ArrayList();

    /** Returns a new empty record; addRecord appends it. */
    public DimeRecord newRecord() {
        return new DimeRecord();
    }

    /** Appends a record. */
    public void addRecord(DimeRecord rec) {
        records.add(rec);
    }

    /** Returns the records in wire order. */
    public List getRecords() {
        return records;
    }

    /** Serializes all records in order as one DIME message. */
    public byte[] toBytes() {
        int size=0;
        // Fields are encoded once so the sizing pass and the writing pass use the same byte
        // lengths.
        byte[][][] fields=new byte[records.size()][][];
        for (int i=0;i<records.size();i++) {
            DimeRecord rec=(DimeRecord)records.get(i);
            byte[] data=rec.data==null ? new byte[0] : rec.data;
            fields[i]=new byte[][] {bytes(rec.options),bytes(rec.id),bytes(rec.type),data};
            size+=12;
            // Each field takes its padded length; a 5-byte ID takes 8 bytes, and the 3 extra bytes
            // stay zero because new arrays start zeroed.
            for (int j=0;j<4;j++) size+=pad(fields[i][j].length);
        }
        byte[] result=new byte[size];
        int pos=0;
        for (int i=0;i<records.size();i++) {
            DimeRecord rec=(DimeRecord)records.get(i);
            // Version 1 in the upper 5 bits, then MB, ME and CF.
            result[pos]=(byte)(0x08|(rec.mb ? 4 : 0)|(rec.me ? 2 : 0)|(rec.cf ? 1 : 0));
            // TYPE_T goes into the high nibble of the second byte, and the low nibble stays zero.
            result[pos+1]=(byte)((rec.typeT&0x0f)<<4);
            // OPTIONS, ID and TYPE lengths are 16 bits wide, so only the low 16 bits of each
            // length are written.
            put16(result,pos+2,fields[i][0].length);
            put16(result,pos+4,fields[i][1].length);
            put16(result,pos+6,fields[i][2].length);
            int dl=fields[i][3].length;
            result[pos+8]=(byte)(dl>>>24);result[pos+9]=(byte)(dl>>>16);
            result[pos+10]=(byte)(dl>>>8);result[pos+11]=(byte)dl;
            pos+=12;
            for (int j=0;j<4;j++) {
                System.arraycopy(fields[i][j],0,result,pos,fields[i][j].length);
                // Moving ahead by the padded length leaves the zero padding in place.
                pos+=pad(fields[i][j].length);
            }
        }
        return result;
    }

    /**
     * Reads a DIME message and appends its records. Reading stops after the record with ME set.
     */
    public void read(byte[] data) throws SoapException {
        int pos=0;
        while (pos<data.length) {
            DimeRecord rec=new DimeRecord();
            rec.mb=(data[pos]&4)!=0;
            rec.me=(data[pos]&2)!=0;
            rec.cf=(data[pos]&1)!=0;
            // TYPE_T is read from the high nibble; the flags come from the low three bits of the
            // first byte.
            rec.typeT=(data[pos+1]&0xff)>>>4;
            int ol=get16(data,pos+2);
            int il=get16(data,pos+4);
            int tl=get16(data,pos+6);
            // The data length is a 32-bit unsigned value, built as a long so a set top bit does
            // not make it negative.
            long dl=((long)(data[pos+8]&0xff)<<24)|((data[pos+9]&0xff)<<16)|((data[pos+10]&0xff)<<8)|(data[pos+11]&0xff);
            pos+=12;
            rec.options=Util.fromUTF8(copy(data,pos,ol));
            pos+=pad(ol);
            rec.id=Util.fromUTF8(copy(data,pos,il));
            pos+=pad(il);
            rec.type=Util.fromUTF8(copy(data,pos,tl));
            pos+=pad(tl);
            rec.data=copy(data,pos,(int)dl);
            // The padding of the last record may be missing.
            pos=(int)Math.min(data.length,pos+pad((int)dl));
            records.add(rec);
            // Records after the one with ME set are ignored; without ME, reading goes on to the
            // end of the array.
            if (rec.me) break;
        }
    }

    /** Returns the length rounded up to a multiple of 4. */
    private static int pad(int len) {
        // Adds 3 and clears the low two bits: 5 gives 8, 8 stays 8, 0 stays 0.
        return (len+3)&~3;
    }

    private static byte[] bytes(String s) {
        // A null field is written with length 0.
        if (s==null) return new byte[0];
        return Util.toUTF8(s);
    }

    private static byte[] copy(byte[] b,int pos,int len) {
        byte[] r=new byte[len];
        System.arraycopy(b,pos,r,0,len);
        return r;
    }

    private static void put16(byte[] b,int pos,int v) {
        b[pos]=(byte)(v>>>8);b[pos+1]=(byte)v;
    }

    private static int get16(byte[] b,int pos) {
        return ((b[pos]&0xff)<<8)|(b[pos+1]&0xff);
    }

    /**
     * One DIME record. The field names follow the record header.
     */
    public static class DimeRecord {
        /** Message begin: set on the first record. */
        public boolean mb;
        /** Message end: set on the last record. */
        public boolean me;
        /** Chunk flag: the payload goes on in the next record. */
        public boolean cf;
        /** Format of type: 0 unchanged, 1 media type, 2 absolute URI, 3 unknown, 4 none. */
        public int typeT;
        public String options;
        public String id;
        public String type;
        public byte[] data;

        /** Returns the number of payload bytes. */
        public int data_length() {
            if (data==null) return 0;
            return data.length;
        }
    }
}
